/*
 * Lazily reads the installed package's PackageInfo once and keeps it in a process-wide singleton.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed package's own information.
 */
public class AppConfig {
    private static AppConfig instance;
    private final PackageInfo config;

    private AppConfig(PackageInfo config) {
        this.config = config;
    }

    public static synchronized AppConfig getInstance() {
        // Needs AppContext.onCreate to have run, since it takes the application from
        // AppContext.get().
        if (instance == null) {
            try {
                AppContext context = AppContext.get();
                instance = new AppConfig(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure for the app's own package is rethrown unchecked instead of
                // leaving the instance null.
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public PackageInfo getConfig() {
        return config;
    }
}
