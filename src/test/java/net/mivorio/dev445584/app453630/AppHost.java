package net.mivorio.dev445584.app453630;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric as the app's host, the part Android does: one instance of each service, created
 * when first started or bound; binds reach AudioService (and AudioCacheService by its plain
 * intent), and started intents reach the instance's onStartCommand.
 */
final class AppHost {
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    AppHost(Application app) {
        this.app = app;
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(new Intent()));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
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

    /** Runs what was started, for about timeMillis, until the main looper is idle. */
    void run(long timeMillis) throws Exception {
        long end = System.currentTimeMillis() + timeMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                String action = started.getAction();
                // Robolectric lists binds with the started services: a bind by the pages' bind intent starts nothing.
                if ((type == AudioService.class || type == AudioCacheService.class)
                        && (action == null || action.endsWith(".action.START"))) {
                    continue;
                }
                service(type.asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
