/*
 * Hosts the viewer screen and hands its work to a ProjectService that it both starts and binds.
 * onStart copies the launch intent into a service intent, fills in GUI settings through
 * preprocessIntent, stores it with setIntent and starts the bind. serviceConnection keeps
 * projectService, the connected flag and three NotificationCenter observers in step with the
 * binding, and serviceBinding stops onStart and onResume from binding twice while a bind is
 * pending. Touch and key events go to the current Project's gesture manager and JsBridge when a
 * project exists, and menu items reload the GUI, open settings or post flipToPage notifications.
 */
package com.braririx.iviewercore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.gesture.GestureManager;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.util.Map;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.initLogger;
import static com.braririx.iviewercore.DebugUtils.logger;

public class ViewerActivityBase extends AppCompatActivity
{
    String logTag = "ViewerActivityBase::";

    /**
     * Returns the service's current Project, not a DisplayController, or null while no service is
     * bound; touch, key, menu and resume handling reach the gesture manager, JsBridge and popups
     * through it.
     */
    public Project getDisplayController()
    {
        if (projectService == null)
            return null;

        return projectService.getCurrentProject();
    }

    /**
     * Set by onUserLeaveHint and cleared in onStart and onResume, so onPause reports a paused
     * application to the service only after a leave hint.
     */
    private boolean willLeaveApplication;

    /**
     * True from onServiceConnected until onServiceDisconnected; onStop unbinds only when it is
     * set, and onResume clears it before restarting the service.
     */
    private boolean connected;
    /**
     * True from startProjectService until either connection callback runs; while set, further
     * calls to startProjectService return at once.
     */
    private boolean serviceBinding = false;
    private ProjectService projectService;

    /**
     * Request codes that onActivityResult uses to tell the battery optimisation result from the
     * write settings result.
     */
    private int batteryRequestCode = 1;
    private int writeSettingsRequestCode = 2;


    /**
     * Passed to both bindService and unbindService, so its callbacks track this activity's one
     * binding.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder _binder)
        {
            if (DEBUG)
                logger.trace(0,"ViewerActivityBase.onServiceConnected -- Activity bound to ProjectService, binder=%s", Strings.describe(_binder));

            ProjectService.LocalBinder binder = (ProjectService.LocalBinder) _binder;
            // With a null binder the method returns before projectService, the observers or
            // connected are set.
            if (binder == null) return;

            //we've bound to ProjectService, cast the IBinder and get ProjectService instance
            projectService = binder.getService();
            // Gives the service a back reference to this activity; onStop, onDestroy and
            // onServiceDisconnected set it to null again.
            projectService.setActivity(ViewerActivityBase.this);
            // The three observers exist only while bound; onServiceDisconnected removes them by
            // name and onStop removes every observer registered for this activity.
            NotificationCenter.addObserver("openGuiURL", null, ViewerActivityBase.this, openGuiUrlAction);
            NotificationCenter.addObserver("buttonHREFWasPressed", null, ViewerActivityBase.this, buttonUrlAction);
            NotificationCenter.addObserver("openSettings", null, ViewerActivityBase.this, openSettingsAction);

            if (DEBUG)
            {
                if (projectService.getDisplayController() != null)
                    logger.trace(1, "-> reusing existing DisplayController %s", projectService.getDisplayController().toString());
                else
                    logger.trace(1, "-> no DisplayController exists at the moment");
            }

            // Marks the binding complete so onStop will unbind and later calls to
            // startProjectService may bind again.
            connected = true;
            serviceBinding = false;
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            if (DEBUG)
                logger.trace(0, "ViewerActivityBase.onServiceDisconnected, projectService=%s", Strings.describe(projectService));

            NotificationCenter.removeObserversByName("openGuiURL", ViewerActivityBase.this);
            NotificationCenter.removeObserversByName("buttonHREFWasPressed", ViewerActivityBase.this);
            NotificationCenter.removeObserversByName("openSettings", ViewerActivityBase.this);

            // Clears the service's back reference before dropping the local one, so the service
            // keeps no link to this activity.
            if (projectService != null)
            {
                projectService.setActivity(null);
                projectService = null;
            }
            connected = false;
            serviceBinding = false;
        }
    };


    /**
     * Remembered so that onWindowFocusChanged can reapply the last requested bar visibility.
     */
    private boolean showStatusBar = true;
    private boolean showNavigationBar = true;
    /**
     * Subclasses may return false, and preprocessIntent then forces remoteDebugging to false in
     * both a newly built and an already attached guiSettings bundle.
     */
    public boolean isRemoteDebuggingAllowed() { return true; }
    /**
     * A non-null pair is copied by preprocessIntent into injectScriptResource (first) and
     * injectScriptName (second) in the settings bundle.
     */
    public Pair<Integer, String> getInjectScript() { return null; }
    private void releaseResources() {}
    private void onCreateSetup() {}

    private void onResumeSetup()
    {
    }

    /**
     * On API 23 and later, when the app is not exempt from battery optimisations, opens the system
     * request screen once; a flag in the gui_state preferences stops it asking again even if the
     * user refused. Returns false only when it has just launched that request and true otherwise;
     * onResume ignores the result.
     */
    private boolean checkBatteryOptimizations(){
        if (Build.VERSION.SDK_INT >= 23){
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            System.out.println(logTag+"checkBatteryOptimizations::"+pm.isIgnoringBatteryOptimizations(packageName));

            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {

                // has request been done before to ignore battery optimizations?
                // we only need to do it once... flag set in the shared preferences
                boolean hasasked = readStateFlag("hasRequestedIgnoreBatteryOptimizations");
                // The flag is written right after the request is launched, so a second onResume
                // while the screen is still showing does not launch it again.
                if( !hasasked) {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));

                    startActivityForResult(intent, batteryRequestCode);

                    // set a flag so that we don't keep asking if user does not grant it
                    setStateFlag("hasRequestedIgnoreBatteryOptimizations");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads a flag from the gui_state preferences; a key that was never written reads as false,
     * meaning not yet asked.
     */
    private boolean readStateFlag(String key){

        SharedPreferences prefs = getSharedPreferences("com.braririx.droidviewer.gui_state", 0);
        return prefs.getBoolean(key, false);
    }

    /**
     * Always stores true; apply writes the preferences asynchronously, and no method here ever
     * clears the flag.
     */
    private void  setStateFlag(String key ){
        SharedPreferences gui_state = getSharedPreferences("com.braririx.droidviewer.gui_state", 0);

        SharedPreferences.Editor editor = gui_state.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Only logs, under DEBUG, whether the exemption or write permission now holds; the activity's
     * state does not change here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (Build.VERSION.SDK_INT >= 23){


            if(requestCode == batteryRequestCode){
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null){
                    boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());

                    if(DEBUG)
                        logger.log(0,"checkBatteryOptimizations activity result: " + ignoringBatteryOptimizations);
                }
            }

            else if(requestCode == writeSettingsRequestCode){
                if(DEBUG) {
                    boolean canWrite = Settings.System.canWrite(getApplicationContext());
                    logger.log(0,"checkCanWriteSettings activity result: "+canWrite);
                }
            }
        }
    }

    /**
     * Preprocess an intent.
     * Processing for Application Intents is done here.
     * Called where intent is being given to the ProjectService
     *
     * @param intent Intent to be preprocessed.
     */
    private void preprocessIntent(Intent intent, boolean forceReload, PooledMap guiSettingsMap)
    {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();

        // A matching launch scheme only produces a debug log; the intent is left unchanged by this
        // check.
        String prelaunchScheme = getString(R.string.app_launch_scheme);
        if (scheme!=null && uri!=null && scheme.equalsIgnoreCase(prelaunchScheme))
        {
            if (DEBUG)
                logger.log(0, "PreprocessIntent: scheme=%s uri=%s", scheme, Strings.describe(uri));

        }

        // An intent without a MIME type is given the GUI type, so the settings block below runs
        // for it as well.
        if (intent.getType() == null)
        {
            intent.setDataAndType(intent.getData(), "vnd.braririx/gui");
        }

        // Build the initial settings bundle with regular iviewer settings

        if (intent.getType().equals("vnd.braririx/gui"))
        {
            // Starts from the stored preferences; with forceReload the intent gets forceLoad and
            // the bundle gets both reload flags set to true.
            Bundle bundle = buildGuiSettingsBundle();
            if (forceReload)
            {
                intent.putExtra("forceLoad", true);
                bundle.putBoolean("reloadGUI", true);
                bundle.putBoolean("reloadAssets", true);
            }
            Pair<Integer, String> injectScriptPair = getInjectScript();
            if (injectScriptPair != null)
            {
                bundle.putInt("injectScriptResource", injectScriptPair.first);
                bundle.putString("injectScriptName", injectScriptPair.second);
            }

            // if we have guiSettingsMap

            if (guiSettingsMap!=null)
            {
                // Entries in guiSettingsMap override the preference values with the same key;
                // values that are neither String nor Boolean are cast to Integer. Example:
                // PooledMap.ofPairs(true, "reloadGUI", true, "reloadAssets") sets both reload
                // flags to true.
                for (Map.Entry<String,Object> entry : guiSettingsMap.entrySet())
                {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof String)
                    {
                        bundle.putString(key, (String) value);
                    }
                    else if (value instanceof Boolean)
                    {
                        bundle.putBoolean(key, ((Boolean)value).booleanValue());
                    }
                    else
                    {
                        bundle.putInt(key, ((Integer)value).intValue());
                    }
                }
            }

            // if the intent URI is null preprocess gui_url

            if (intent.getData() == null)
            {
                // With no data URI, gui_url, whether from preferences or overridden by the map,
                // chooses the GUI; an empty value or a parse exception falls back to
                // getDefaultGuiUri, for example an empty gui_url yields "res:" followed by the
                // default_gui id.
                String guiURL = bundle.getString("gui_url");
                if (guiURL != null && !guiURL.isEmpty())
                {
                    try
                    {
                        Uri uri1 = Uri.parse(guiURL);
                        intent.setData(uri1);
                    }
                    catch (Exception e)
                    {
                        if (DEBUG)
                            logger.logException(e);

                        intent.setData(getDefaultGuiUri());
                    }
                }
                else
                {
                    intent.setData(getDefaultGuiUri());
                }
            }

            // attach the built settings only when the intent carries none yet

            if (! intent.hasExtra("guiSettings"))
            {
                // addedAtLaunch marks a bundle built only from preferences, so onStart drops it
                // and builds a fresh one with the current preferences the next time.
                if (guiSettingsMap==null) bundle.putBoolean("addedAtLaunch", true);

                if (!isRemoteDebuggingAllowed())
                    bundle.putBoolean("remoteDebugging", false);

                intent.putExtra("guiSettings", bundle);
            }
            else
            {
                if (!isRemoteDebuggingAllowed())
                {
                    Bundle existingBundle = intent.getBundleExtra("guiSettings");
                    if (existingBundle != null)
                        existingBundle.putBoolean("remoteDebugging", false);
                }
            }
        }
    }

    /**
     * Static, so it reaches the activity through the notification's sender. It builds a new
     * service intent from the activity intent, gives it the posted URI with the GUI type and
     * forceLoad, and removes any old guiSettings so that preprocessIntent attaches a new bundle
     * from preferences plus the posted Settings map before the running service receives it.
     */
    private static final NotificationRunnable openGuiUrlAction = new NotificationRunnable()
    {
        public void run()
        {
            ViewerActivityBase activity = (ViewerActivityBase) getNotification().getSender();
            ProjectService projectServiceLc = activity.projectService;

            // Does nothing while no service is bound.
            if (projectServiceLc==null) return;

            PooledMap data = (PooledMap)getNotification().getUserInfo();
            Uri uri = (Uri)data.get("Uri");
            PooledMap map = (PooledMap)data.get("Settings");

            Intent intent = activity.getIntent();

            final Intent serviceIntent = new Intent(activity, ProjectService.class);
            serviceIntent.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES);

            // Replaces the data copied in by fillIn with the posted URI.
            serviceIntent.setDataAndType(uri, "vnd.braririx/gui");
            serviceIntent.putExtra("forceLoad", true);
            serviceIntent.removeExtra("guiSettings");

            activity.preprocessIntent(serviceIntent, false, map);

            projectServiceLc.dispatchIntent(serviceIntent);
        }
    };

    /**
     * A button's cf:// link opens that GUI in the viewer, as CF.openURL("cf://...") does.
     */
    private static final NotificationRunnable buttonUrlAction = new NotificationRunnable()
    {
        public void run()
        {
            // No Settings entry is posted, so openGuiUrlAction gets a null map and the new bundle
            // comes from preferences alone.
            Uri uri = Uri.parse((String) getNotification().getUserInfo().get("buttonURL"));
            NotificationCenter.postNotification("openGuiURL", null, PooledMap.ofPairs(uri, "Uri"));
        }
    };

    /**
     * Protected so that subclasses can choose another fallback GUI; the res: scheme carries the
     * numeric resource id of default_gui.
     */
    protected Uri getDefaultGuiUri()
    {
        // default to our default gui uri in resources

        return Uri.parse("res:" + Integer.toString(MenuRes.default_gui));
    }


    /**
     * Opens whatever createPrefsIntent returns, so a subclass override of that method also decides
     * where this notification leads.
     */
    private final static NotificationRunnable openSettingsAction = new NotificationRunnable()
    {
        @Override
        public void run()
        {
            ViewerActivityBase activity = (ViewerActivityBase) getNotification().getSender();
            activity.startActivity(activity.createPrefsIntent());
        }
    };
    protected void onStart()
    {
        if (DEBUG)
            logger.trace(0, "ViewerActivityBase.onStart intent=%s", getIntent().toString());

        // Cleared at every start so that a leave hint from an earlier session cannot make the next
        // onPause report an application pause.
        willLeaveApplication = false;

        super.onStart();

        Intent activityIntent = getIntent();
        Intent intent = new Intent(this, ProjectService.class);
        // fillIn copies action, data and categories into the fresh service intent, together with
        // the activity intent's extras, which can include a guiSettings bundle stored by an
        // earlier onStart.
        intent.fillIn(activityIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES);
        Bundle bundle = intent.getBundleExtra("guiSettings");

        // Only bundles that preprocessIntent marked addedAtLaunch are dropped; bundles supplied by
        // whoever launched the activity are kept as they are.
        if (bundle!=null && bundle.getBoolean("addedAtLaunch"))
        {
            // settings marked as added at launch are dropped and rebuilt below
            intent.removeExtra("guiSettings");
        }

        preprocessIntent(intent, false, null);
        // Stores the preprocessed intent so that onResume's restart and the reload menu item reuse
        // the same data and settings.
        setIntent(intent);

        startProjectService(intent);
    }

    /**
     * Bind to or cold Start our ProjectService.
     * Called by onStart() and onResume()
     */
    private void startProjectService(Intent intent)
    {
        // Returns while a bind is already pending, so onStart and onResume cannot issue two
        // bindService calls for one connection.
        if (serviceBinding) return;

        serviceBinding = true;

        if (DEBUG)
            logger.trace(0, "startProjectService: startService + bindService");

        // Client application should/must call startService()
        // explicitly unless it is only binding, in which case the service is not "started"
        // and therefore it gets stopped when the last client unbinds.

        startService(new Intent(this, ProjectService.class));

        // BIND_DEBUG_UNBIND, used only under DEBUG, makes Android keep extra information for
        // diagnosing mismatched unbind calls.
        int flags;
        if (DebugUtils.DEBUG)
            flags = Context.BIND_DEBUG_UNBIND;
        else
            flags = 0;

        bindService(intent, serviceConnection, flags);
    }

    @Override
    protected void onStop()
    {
        if (DEBUG)
            logger.trace(0, "ViewerActivityBase.onStop projectService=%s", Strings.describe(projectService));


        // Removes every observer registered for this activity, including the three that
        // onServiceConnected added.
        NotificationCenter.removeObservers(this);

        if (projectService != null)
        {
            projectService.setActivity(null);
        }

        // Unbinds only after a completed connection; a bind that is still pending is not undone
        // here.
        if (connected)
        {
            if (DEBUG)
                logger.log(1,"-> unbinding serviceConnection");

            unbindService(serviceConnection);
        }

        super.onStop();
    }

    protected void onPause()
    {
        if (DEBUG)
            logger.trace(0, "ViewerActivityBase.onPause, willLeaveApplication=%b, projectService=%s", willLeaveApplication, Strings.describe(projectService));


        releaseResources();

        if (projectService != null)
        {
            // Only a pause that follows a leave hint reaches the service; pauses inside the app,
            // such as opening the settings screen, do not.
            if (willLeaveApplication)
                projectService.onApplicationPaused();
            else
                if (DEBUG) logger.trace(1, "-> not leaving application, not calling projectService.applicationPaused");
        }

        super.onPause();
    }

    protected void onUserLeaveHint()
    {
        if (DEBUG)
            logger.log(0, "onUserLeaveHint");

        willLeaveApplication = true;
        super.onUserLeaveHint();
    }

    protected void onResume()
    {
        if (DEBUG)
            logger.trace(0, "ViewerActivityBase.onResume, projectService=%s", Strings.describe(projectService));

        // A bound service whose handler is null is treated as unusable: the reference is dropped
        // and a new start and bind begins, unless a bind is already pending.
        if (projectService!=null)
        {
            if (projectService.getHandler() == null)
            {
                // if our service is trying to bind, then don't restart it again

                if (! serviceBinding)
                {
                    // in this case let's restart our service
                    projectService = null;
                    connected = false;
                    startProjectService(getIntent());
                }
            }
            else
            {
                // A working service is told the application has resumed, which balances
                // onApplicationPaused in onPause.
                projectService.onApplicationResumed();
            }
        }
        else
        {
            // need to start the project service
            if (! serviceBinding)
                startProjectService(getIntent());
        }

        willLeaveApplication = false;
        super.onResume();
        onResumeSetup();
        // Asks Android to rebuild the options menu on resume.
        invalidateOptionsMenu();

        // Closes any popups the display controller still shows when the activity returns to the
        // front.
        Project displayController = getDisplayController();
        if (displayController != null)
        {
            DisplayController c2 = displayController.getDisplayController();
            if ( c2 != null )
                c2.dismissPopups();
        }



        checkBatteryOptimizations();

        if (DEBUG)
            logger.log(0,"ViewerActivityBase.onResume complete, projectService=%s", Strings.describe(projectService));
    }

    /**
     * Sets up debug logging, requests a title-less full-screen window and inflates the main
     * layout; the service is started and bound later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        if (DEBUG)
        {
            if (logger == null)
            {
                // Under DEBUG the first activity creates the shared logger and connects it to a
                // fixed host and port; later instances reuse it.
                initLogger(this);
                logger.connect("192.168.0.3",50000,true);
                logger.log(0,"ViewerActivityBase instantiated logger");
            }

            logger.startSession("ViewerActivityBase startup");

            logger.trace(0, "ViewerActivityBase.onCreate(savedInstanceState=%s)", Strings.describe(savedInstanceState));
        }

        super.onCreate(savedInstanceState);

        // Prepares NotificationCenter's UI handler on the main thread before onStart binds the
        // service and its notifications start arriving.
        NotificationCenter.setupUiHandler();

        // Window features must be requested before setContentView adds content, which is why this
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must contain mainDisplayContainer, which getMainDisplayContainer looks up
        // whenever the display view is swapped.
        setContentView(R.layout.main);
        onCreateSetup();
    }

    /**
     * Stores the requested visibility and turns it into system UI flags: both true gives 0 and
     * shows both bars, both false gives FULLSCREEN together with HIDE_NAVIGATION.
     */
    public void applySystemUiVisibility(boolean showStatusBar, boolean showNavigationBar)
    {
        this.showStatusBar = showStatusBar;
        this.showNavigationBar = showNavigationBar;

        int flags = 0;

        if (!showStatusBar)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // status bar
        if (!showNavigationBar)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Android clears these flags after user interaction, so they are applied again each time
        // the window gains or loses focus.
        applySystemUiVisibility(showStatusBar, showNavigationBar);
    }

    /**
     * Protected so that subclasses can point the settings menu item and the openSettings
     * notification at another preferences screen.
     */
    protected Intent createPrefsIntent()
    {
        return new Intent(this, ViewerPrefsActivity.class);
    }


    protected void onDestroy()
    {
        if (DEBUG)
            logger.trace(0, "ViewerActivityBase.onDestroy projectService=%s", Strings.describe(projectService));


        releaseResources();

        super.onDestroy();

        // Removes the service's reference to this activity after destruction so that the service
        // does not keep it alive.
        if (projectService != null)
        {
            projectService.setActivity(null);
        }
    }

    /**
     * Only logs under DEBUG before the superclass finalizer runs.
     */
    protected void finalize() throws Throwable
    {
        if (DEBUG)
            Log.i("iviewer", "ViewerActivityBase.finalize()");

        super.finalize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (DEBUG)
            logger.log(0,"onConfigurationChanged newConfig=%s", newConfig.toString());

        super.onConfigurationChanged(newConfig);
        // A turned screen shows the pages' layouts for the new orientation
        DisplayController display = projectService == null ? null : projectService.getDisplayController();
        // Resets the display only when its orientation differs from the new one, for example when
        // a display that reports portrait receives a landscape configuration; other configuration
        // changes leave it alone.
        if (display != null && display.isPortrait() != (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))
            display.reset();
    }

    /**
     * Kept so that onOptionsItemSelected can recognise the selected item by identity.
     */
    MenuItem settingsMenuItem;
    MenuItem reloadMenuItem;
    MenuItem returnMenuItem;
    MenuItem currentPageMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        settingsMenuItem = menu.add(StringRes.settings_menu_item);
        reloadMenuItem = menu.add(StringRes.reload_gui_menu_item);
        returnMenuItem = menu.add(StringRes.previous_page_menu_item);
        currentPageMenuItem = menu.add(StringRes.start_page_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item==null)
            return false;

        // Items that carry their own intent are left to the default handling.
        if (item.getIntent()!=null)
            return super.onOptionsItemSelected(item);



        if ( item == settingsMenuItem )
        {
            Intent i = createPrefsIntent();
            startActivity(i);
        }
        else if ( item == reloadMenuItem )
        {
            // force reload on reload menu item

            if (projectService!=null)
            {
                // Works on a copy so that the activity's stored intent keeps no forceLoad flag; it
                // returns true only when a service is bound, otherwise the selection falls through
                // to the superclass.
                Intent intent = new Intent(this.getIntent());
                preprocessIntent(intent, true, PooledMap.ofPairs(true,"reloadGUI",true, "reloadAssets"));
                intent.putExtra("forceLoad", true); // force load
                projectService.dispatchIntent(intent);
                return true;
            }
        }
        else if (item == returnMenuItem )
        {
            // Posts flipToPage with "return" as its second argument; the current page item instead
            // passes the project's start page.
            NotificationCenter.postNotification("flipToPage", "return", null);
        }
        else if (  item ==currentPageMenuItem )
        {
            if (projectService!=null)
            {
                Project displayController = projectService.getCurrentProject();

                if (displayController!= null)
                {
                    NotificationCenter.postNotification("flipToPage", displayController.getStartPage(), null);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);

        // Closing the menu also closes any popups the display controller still shows.
        Project displayController = getDisplayController();

        if (displayController != null)
        {
            DisplayController c2 = displayController.getDisplayController();
            if ( c2 != null )
                c2.dismissPopups();
        }


    }

    /**
     * With a project, the event first passes through the view hierarchy, with waitingForDown set
     * only around an ACTION_DOWN. Its coordinates are then restored, since views may have shifted
     * them, before the gesture manager sees it. The non-short-circuit | makes handleTouch run
     * every time. With a bound service but no project, touches are not delivered and false is
     * returned.
     */
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        if (projectService!=null)
        {
            Project displayController = projectService.getCurrentProject();

            if (displayController!=null)
            {
                GestureManager gestureMgr = displayController.getGestureManager();

                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                        // enable wait for down and short cutting when received
                    gestureMgr.setWaitingForDown(true);
                }

                float preX = e.getX();
                float preY = e.getY();
                boolean result = super.dispatchTouchEvent(e);

                gestureMgr.setWaitingForDown(false);
                e.setLocation (preX, preY);

                return result | gestureMgr.handleTouch(e);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return super.dispatchTouchEvent(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Project displayController = getDisplayController();
        if (displayController!=null)
        {
            JsBridge elementManager = displayController.getJsBridge();
            if (elementManager!=null)
            {
                // Tracking the down event makes onKeyUp see isTracking(); returning true keeps the
                // key from reaching Android.
                if (elementManager.hasKeyBinding(keyCode))
                {
                    event.startTracking();
                    return true;
                }

            }
        }

        return super.onKeyDown(keyCode, event); // passes key on to Android
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only tracked keys that were not cancelled reach the JsBridge. A false result from
        // dispatchKeyEvent consumes the key, while true or no bridge passes it on to Android.
        if ( (event.isTracking() && !event.isCanceled()) )
        {
            Project displayController = getDisplayController();
            if (displayController!=null)
            {
                JsBridge elementManager = displayController.getJsBridge();
                if (elementManager != null && !elementManager.dispatchKeyEvent(event))
                    return true;
            }
        }

        return super.onKeyUp(keyCode, event); // passes key on to Android
    }

    /**
     * Builds the GUI settings bundle from the application preferences.
     */
    protected Bundle buildGuiSettingsBundle()
    {
        Bundle bundle = new Bundle(16);

        SharedPreferences prefs = getSharedPreferences("com.braririx.droidviewer.prefs", 0);
        bundle.putString("gui_password", prefs.getString("gui_password", ""));
        bundle.putString("gui_url", prefs.getString("gui_url", ""));
        bundle.putBoolean("discard_caches", prefs.getBoolean("discard_caches", false));

        bundle.putBoolean("reloadGUI", prefs.getBoolean("reloadGUI", false));
        bundle.putBoolean("reloadAssets", prefs.getBoolean("reloadAssets", false));
        bundle.putBoolean("rememberLastPage", prefs.getBoolean("rememberLastPage", false));
        bundle.putString("lastGUIURL", prefs.getString("lastGUIURL", ""));
        bundle.putString("lastStartupURL", prefs.getString("lastStartupURL", ""));
        bundle.putBoolean("preload", prefs.getBoolean("preload", false));
        bundle.putBoolean("showCacheLoad", prefs.getBoolean("showCacheLoad", false));
        bundle.putBoolean("buttonPressSound", prefs.getBoolean("buttonPressSound", false));
        bundle.putInt("autolockTimeout", Strings.toInt(prefs.getString("autolockTimeout", "0")));
        bundle.putBoolean("allowBackgroundNetworking", prefs.getBoolean("allowBackgroundNetworking", false));
        bundle.putInt("backgroundNetworkingTimeout", Strings.toInt(prefs.getString("backgroundNetworkingTimeout","0")));
        bundle.putBoolean("remoteDebugging", prefs.getBoolean("remoteDebugging", false));
        bundle.putInt("remoteDebuggingPort", Strings.toInt(prefs.getString("remoteDebuggingPort", "0")));

        return bundle;
    }

    public ViewGroup getMainDisplayContainer()
    {
        // Returns null, logging under DEBUG, when the view with that id is absent or is not a
        // ViewGroup.
        View mainLayout = findViewById(R.id.mainDisplayContainer);

        if (mainLayout instanceof ViewGroup)
        {
            return (ViewGroup)mainLayout;
        }
        else
        {
            if (DEBUG)
            {
                // this should never happen because of the layout
                logger.log(0,"Error: main layout id mainDisplayContainer is not a ViewGroup: %s", Strings.describe(mainLayout));
            }
        }

        return null;
    }

    /**
     * Replaces everything in the main container with newView, or leaves it empty when newView is
     * null; it needs getMainDisplayContainer to return a non-null container.
     */
    public void setDisplayControllerView(View newView)
    {
        ViewGroup mainDisplayContainer = getMainDisplayContainer();
        mainDisplayContainer.removeAllViews();

        if (newView != null)
        {
            mainDisplayContainer.addView(newView);
        }
    }
}
