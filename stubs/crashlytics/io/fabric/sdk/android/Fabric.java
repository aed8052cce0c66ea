/* Stand-in for the Fabric SDK that starts Crashlytics: it takes the kits and sends no reports. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
