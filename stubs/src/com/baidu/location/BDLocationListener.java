/* Stand-in for the Baidu location SDK, which no registry serves: it answers with the last location Android knows. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
