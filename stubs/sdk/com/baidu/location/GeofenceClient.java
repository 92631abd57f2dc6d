// Stand-in for the Baidu location SDK: geofencing is not rebuilt here.
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {

	public GeofenceClient(Context context) {
	}
}
