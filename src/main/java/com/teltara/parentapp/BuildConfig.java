package com.teltara.parentapp;

public final class BuildConfig {
    public static final boolean DEBUG           = false;
    public static final String  APPLICATION_ID  = "com.teltara.parentapp";
    public static final String  BUILD_TYPE      = "release";
    public static final int     VERSION_CODE    = 4;
    public static final String  VERSION_NAME    = "1.3.0";

    // The backend's base URL; a run points it elsewhere (the stub on 127.0.0.1) with -Dapi.base.url.
    public static final String  API_BASE_URL    =
        System.getProperty("api.base.url", "https://api.parentportal.example");
}
