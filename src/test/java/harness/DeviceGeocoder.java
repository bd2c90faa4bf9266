package harness;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: a point is answered with an address at that point. Robolectric's own
 * geocoder answers nothing unless a test hands it addresses.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address here = new Address(Locale.getDefault());
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        return Collections.singletonList(here);
    }
}
