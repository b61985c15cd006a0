package com.torrobex.sdk.config;

public class SdkEnvironment {
    public static boolean debug = false;

    private static String[] baseUrls = {
        "http://global-dev.cdn.example/cdn/sdk",
        "http://global.cdn.example/cdn/sdk",
        "http://cn-dev.cdn.example/cdn/sdk",
        "http://cn.cdn.example/cdn/sdk"
    };

    public static final Environment environment = Environment.CN_PRODUCTION;

    public enum Environment {
        GLOBAL_DEVELOP, GLOBAL_PRODUCTION, CN_DEVELOP, CN_PRODUCTION
    }

    static {
        debug = (environment == Environment.GLOBAL_DEVELOP
                 || environment == Environment.CN_DEVELOP);
    }

    // indicator used for TAG of Log
    public static final String  TAG = "I2WAPI";
    public static final String  baseUrl = String.format("%s", baseUrls[environment.ordinal()])
            // the system property sdk.server (scheme and host) points the SDK at another server
            .replaceFirst("^http://[^/]+", System.getProperty("sdk.server", "$0"));
}
