package config;

/**
 * Fixed rules of the app.
 */
public class AppConfig {

    /** Metres from a shop within which videos may be uploaded there (as check-in's 100 m). */
    public static final int MAX_UPLOAD_DISTANCE = 100;
}
