package com.app.kclatinopremium.mobile;

public final class BuildConfig {
    public static final String PLATFORM = "movil";
    // -Dkc.api.base=http://127.0.0.1:PORT/ points the app at the local stand-in (stubs/server.py).
    public static final String API_BASE = System.getProperty("kc.api.base", "https://backend.example/app/");
    public static final boolean IS_TV = false;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.app.kclatinopremium";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6";
}
