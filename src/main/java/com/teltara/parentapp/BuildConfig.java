package com.teltara.parentapp;

public final class BuildConfig {
    public static final boolean DEBUG           = false;
    public static final String  APPLICATION_ID  = "com.teltara.parentapp";
    public static final String  BUILD_TYPE      = "release";
    public static final int     VERSION_CODE    = 4;
    public static final String  VERSION_NAME    = "1.3.0";

    public static final String  API_BASE_URL    = "https://api.parentportal.example";
}
