/* Stand-in for the Baidu location SDK, which no registry serves: it answers with the last location Android knows. */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * start() hands the listeners the newest location that Android's LocationManager has (GPS when
 * the option asks for it, else the network); with none known, no answer comes.
 */
public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location known = null;
		try {
			if (option.openGps) {
				known = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (known == null) {
				known = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			known = null;
		}
		if (known == null) {
			return;
		}
		// The address is always empty and coordinates stay as Android gives them, where Baidu
		// fills the address and converts to the coorType.
		final BDLocation location = new BDLocation(known.getLatitude(), known.getLongitude(), "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
