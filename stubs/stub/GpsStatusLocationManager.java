package stub;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host stand-in: Robolectric's location manager refuses the GpsStatus API above SDK 30, which
 * Android keeps for apps that target an older SDK, as this one does (25). This shadow keeps the
 * app's GpsStatus listeners, and the device's GPS status events are sent to them with
 * sendGpsStatus. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsListeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    /** One GPS status event (GpsStatus.GPS_EVENT_*) to every registered listener. */
    public void sendGpsStatus(int event) {
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners))
            listener.onGpsStatusChanged(event);
    }
}
