/*
 * Application subclass that publishes itself for static access and prepares shared texts and the
 * image loader before any activity starts.
 */
package unnamed;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.synetro.dragoneggs.DragonEggsResources;

/**
 * The application: loads the game's texts and sets up the image loader once at start.
 */
public class AppContext extends Application {
    private static AppContext instance;

    public static AppContext get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code run by the two loaders below can already call get(); before this,
        // get() returns null.
        instance = this;
        BaseResources.load(this, DragonEggsResources.class);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
