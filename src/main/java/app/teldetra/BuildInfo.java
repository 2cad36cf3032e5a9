/*
 * Build-wide constants: the version string, the download and privacy page addresses and the
 * support mail address, all fixed at compile time.
 */
package app.teldetra;

/**
 * Build-wide constants: the app's version, download and privacy links, and support contact.
 */
public final class BuildInfo {
    public static final String VERSION = "2.8.17";
    public static final String DOWNLOAD_URL = "https://palaver.example/android";
    public static final String SUPPORT_EMAIL = "support@palaver.example";
    public static final String PRIVACY_URL = "https://palaver.example/privacy";

    private BuildInfo() {}
}
