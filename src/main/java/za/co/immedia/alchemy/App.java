package za.co.immedia.alchemy;

import android.app.Application;
import android.content.Context;

/**
 * The application: one instance per process, reachable statically by code that has no context.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
