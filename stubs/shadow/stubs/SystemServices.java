package stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android system's part in running the app's services, which Robolectric leaves
 * to its caller: creates a service, hands its binder to bindService, and delivers the
 * startService calls made to it.
 */
public class SystemServices {
    private static final Map<String, Service> served = new HashMap<String, Service>();

    public static <T extends Service> T serve(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        served.put(type.getName(), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), type), new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        return service;
    }

    /** Delivers the startService intents sent so far to the services served. */
    public static void deliverStarts() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service = served.get(intent.getComponent().getClassName());
            if (service != null) {
                // Unlike Android, which gives each start a new id, every start here gets id 1,
                // flags 0.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }
}
