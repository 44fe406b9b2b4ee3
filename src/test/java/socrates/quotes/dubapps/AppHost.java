package socrates.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs no service by itself: the host hands each intent that the app starts to its
 * service, as Android does, and answers each bind with the service's own binder.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** Create it before the test uses the broadcast manager or starts anything. */
    AppHost() {
        // Robolectric gives each test a new application, but the support library's broadcast
        // manager is a static singleton that would still hold the receivers of earlier tests'
        // services: a process has one instance of each service, so the host starts with none.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        bindable(AudioCacheService.class, "socrates.quotes.dubapps.AudioCache.action.START", null);
        bindable(AudioService.class, "socrates.quotes.dubapps.audio.action.START",
                "socrates.quotes.dubapps.audio.action.PLAY", null);
        try {
            run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Delivers started intents and runs the main looper until the condition holds. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Delivers the intents started so far and runs the main looper until it is idle. */
    void run() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)) {
                continue; // Robolectric records a bind as a start too: the only start with no action is a bind
            }
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }
}
