package app.lanvarex;

final class BuildConfig {
    static final String TRIAL_ORIGIN =
            "https://access.example";
}
