package com.torrobex.sdk.config;

public class SdkSettings {
    enum Environment { DEVELOP, PRODUCTION }

    public final static boolean isDevelop;
    public static final String apiTag;
    /**
     * Packed as major*10000000 + minor*10000 + patch, so 1.1.30 gives 10010030.
     */
    public static final int version;

    private static final Environment environment = Environment.PRODUCTION;

    // Indexed by Environment ordinal
    private static String[] urls = {
        "http://s3.cn-north-1.amazonaws.com.cn/sdk-dev/cdn/adcfg",
        "http://adconfig.example/cdn/adcfg"
    };

    // Indexed by Environment ordinal
    private static String[] keys = {
        "",
        "",
    };

    private static final int[] versionParts = {1, 1, 30};
    public static final String adConfigUrl;

    public static final String apiKey;

    static {
        isDevelop = environment != Environment.PRODUCTION;
        apiTag = "I2WAPI";
        // Packs major, minor and patch into a single int
        version = versionParts[0] * 10000000 + versionParts[1] * 10000 + versionParts[2];
        // Static initializers run in textual order, so urls and keys must stay declared above this
        // block. Enum order picks the entry.
        adConfigUrl = String.format("%s", urls[environment.ordinal()])
                // the system property sdk.server (scheme and host) points the SDK at another server
                .replaceFirst("^http://[^/]+", System.getProperty("sdk.server", "$0"));
        apiKey = keys[environment.ordinal()];
    }

}
