package com.braririx.iviewercore;

public final class BuildConfig {
    public final static Boolean DEBUG = Boolean.FALSE; // don't use this, use DebugUtils.DEBUG

}
