package com.torrobex.sdk.config;

public class ServerEnvironment {

    enum Deployment {
        GLOBAL_DEVELOP,
        GLOBAL_PRODUCTION,
        CN_DEVELOP,
        CN_PRODUCTION,
    }
    static public final Deployment deployment = Deployment.CN_PRODUCTION;
    static public final boolean isDevelop =
            (deployment == Deployment.GLOBAL_DEVELOP || deployment == Deployment.CN_DEVELOP);

    static public final String logTag = "I2WAPI";

    static public final int[] versionParts = new int[] { 1, 2, 0, 0 };
    static public final int versionCode = versionParts[0] * 10000000 +
            versionParts[1] * 10000 + versionParts[2] * 100 + versionParts[3];

    // indexed by Deployment ordinal
    private static String[] baseUrls = new String[]{
        "http://global-dev.example/cdn/sdk",
        "http://global-cdn.example/cdn/sdk",
        "http://cn-dev.example/cdn/sdk",
        "http://cn-cdn.example/cdn/sdk"
    };

    static public final String baseUrl = String.format("%s",
        baseUrls[deployment.ordinal()])
        // the system property sdk.server (scheme and host) points the SDK at another server
        .replaceFirst("^http://[^/]+", System.getProperty("sdk.server", "$0"));
}
