package socrates.quotes.dubapps;

import android.app.Application;
import android.content.Context;

/**
 * Gives the static helpers that take no context the application's context.
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
