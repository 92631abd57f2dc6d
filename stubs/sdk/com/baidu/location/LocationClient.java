// Stand-in for the Baidu location SDK: positions come from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** 取设备最近一次定位（GPS，否则网络），交给所有监听者 */
	public void start() {
		// Hands over only a cached GPS or network fix, once, synchronously, or nothing; Baidu's
		// start runs its own location service.
		Location fix = null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			try {
				fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (fix == null) {
					fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException e) {
				fix = null;
			}
		}
		if (fix == null) {
			return;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
