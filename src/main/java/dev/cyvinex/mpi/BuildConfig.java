package dev.cyvinex.mpi;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.cyvinex.mpi";

    public static final String API_BASE_URL = "https://api.service.example";

    public static final String SIBLING_APP_URL = "https://sibling.service.example";

    public static final String GOOGLE_WEB_CLIENT_ID =
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "1.0.4-busy-ux";
    public static final int VERSION_CODE = 8;
}
