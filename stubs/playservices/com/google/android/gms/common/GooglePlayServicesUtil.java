// Stand-in: Play services' older availability check, which the Facebook SDK calls (by reflection)
// before it asks for the advertising id. Play services, as these stand-ins give it, is there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** 0 is Play services' SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
