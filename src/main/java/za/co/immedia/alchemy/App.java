package za.co.immedia.alchemy;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import za.co.immedia.alchemy.di.AlchemyModule;
import za.co.immedia.alchemy.di.interfaces.AlchemyComponent;
import za.co.immedia.alchemy.di.interfaces.DaggerAlchemyComponent;

/**
 * The application: one instance per process, reachable statically by code that has no context.
 */
public class App extends Application {

    private static App instance;
    private AlchemyComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        component = DaggerAlchemyComponent.builder()
                .alchemyModule(new AlchemyModule(this))
                .build();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public AlchemyComponent getComponent() {
        return component;
    }

    /** Media from files, content URIs and HTTP(S). */
    public DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory());
    }
}
