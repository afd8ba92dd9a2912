package com.example;

/**
 * Automatic build config for the default build variant.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.aistudio.unlockplayer.kuyzba";
    public static final String BUILD_TYPE = "debug";
    /**
     * API key for the Gemini language model. The default value is a placeholder that
     * should be replaced with an actual API key.
     */
    public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
