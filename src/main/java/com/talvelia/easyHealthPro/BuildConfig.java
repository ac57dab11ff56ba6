package com.talvelia.easyHealthPro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
