/*
 * The phone WebView's service worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there): a controller that takes the client that
 * Capacitor's bridge hands it; no service worker runs on this phone.
 */
package co.zalnero.telefono;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class TrabajadorDeServicio {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            }
        };
    }
}
