/*
 * Contract for a location source. Callers pick a provider and update rates, read the latest fix,
 * and are told through Listener about new fixes and losses. A DistanceTracker attached with
 * setDistanceTracker reports movement to a MovementListener.
 */
package app.brisaria.android.location;

import android.location.Location;

public interface LocationTracker {
	enum Provider{
		GPS,
		GMS
	}
	
	public interface Listener{
		void onLocationChanged(LocationTracker locationProvider);
		void onLocationLost(LocationTracker locationProvider);
	}
	
	public interface MovementListener{
		void onMovement(Location location, float movedMeters);
	}
	
	public interface CompassListener{
		void onCompassChange(int angle);
	}

	public Location getLocation();
	public Provider getProvider();
	public void requestUpdates(Provider provider, int minTimeInMs, float minDistanceInMeters);
	public void stopUpdates();
	public void addLocationListener(Listener listener);
	public void setDistanceTracker(DistanceTracker distanceListener);

}
