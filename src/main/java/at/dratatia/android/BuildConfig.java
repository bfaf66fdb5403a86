package at.dratatia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "itpm.dratatia.me.kino";
    public static final String FLAVOR = "mne";
    public static final int VERSION_CODE = 164;
    public static final String VERSION_NAME = "3.13.0";
    public static final String BUILD_TIME = "2020-11-23T18:14Z";
    public static final String GIT_SHA = "7050e90";
    public static final String BASE_URL = System.getProperty("dratatia.baseUrl", (BuildConfig.BUILD_TYPE.equals("stage")) ? "https://stage02-www.kino-portal.example" : "https://www.kino-portal.example");
}
