/*
 * Binds the activity to MpService once it connects. It stores the service, passes along the
 * display string as a trait and registers the activity as callback. It then starts a background
 * ServiceConnectedRunnable only if no service is loaded and no fetch is under way.
 */
package mobilepay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import mp.lib.Logger;

class ServiceConnectionHandler implements ServiceConnection {

    // Fields ----------------------------------------------------------------
    final MpActivity activity;

    // Constructors ----------------------------------------------------------
    ServiceConnectionHandler(MpActivity activity) {
        this.activity = activity;
    }

    // ServiceConnection -----------------------------------------------------
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Binders of any other type are ignored, so none of the setup below runs for them.
        if (service instanceof MpService.ServiceBinder) {

            Logger.internal.debug("Service bound");

            activity.boundService = ((MpService.ServiceBinder) service).getService();

            // Check the current display string
            if (activity.displayString != null) {

                // Only the display_string trait is sent; with no display string, the traits are
                // set to null instead.
                Map<String, String> traits = new HashMap<String, String>();
                traits.put("display_string", activity.displayString);
                activity.boundService.setTraits(traits);

            } else {
                activity.boundService.setTraits(null);
            }

            // The callback is registered before the fetch thread starts, so fetch results have
            // somewhere to go.
            activity.boundService.setCallback(activity);

            // This guard keeps repeated connections from starting a second fetch while one is
            // running or after a service has loaded.
            if (activity.service == null && !activity.fetching) {
                new Thread(new ServiceConnectedRunnable(this)).start();
            }
        }
    }

    /**
     * Disconnection does nothing, so the activity still holds its last boundService reference.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
