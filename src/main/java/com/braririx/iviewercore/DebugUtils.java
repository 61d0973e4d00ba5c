/*
 * Debug helpers that act only when DEBUG is true: a shared Logger created on first request, and an
 * assertion check that throws AssertionError when its test is false.
 */
package com.braririx.iviewercore;

import android.content.Context;
import android.util.Log;

public final class DebugUtils
{
    public final static boolean DEBUG = BuildConfig.DEBUG;

    public static Logger logger = null;
    public static boolean verbose;

    public static void initLogger(Context context)
    {
        createLogger(context, false);
    }

    public static void createLogger(Context context, boolean sharedLogger)
    {
        // Only the first call creates the logger; later calls keep the existing one and ignore
        // their sharedLogger argument.
        if (DEBUG && logger == null)
        {
            Log.i("debug", "Instantiating a new DroidLogger");
            logger = new Logger(context);
            logger.setShared(sharedLogger);
        }
    }


    public static void checkAssertion(boolean test)
    {
        if (DEBUG && test != true)
            throw new AssertionError("assertion failed");
    }


}
