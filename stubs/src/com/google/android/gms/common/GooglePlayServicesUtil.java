// Stand-in for Google Play services (com.google.android.gms.common): the availability check.
// The stand-in sign-in service (GamesClient) is always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
