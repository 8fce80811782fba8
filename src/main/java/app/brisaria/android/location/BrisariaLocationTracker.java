/*
 * Tracks the device position from either the Android GPS LocationManager or the Play services
 * fused provider, and uses compass azimuth to fill in missing bearings. requestUpdates creates the
 * chosen provider on demand, then registers for fixes and the orientation sensor. Each fix passes
 * through onLocationChanged, which drops stale ones, stores the fix via updateLocation, feeds the
 * distance tracker and notifies listeners. GMS connection callbacks record a status, and
 * gmsConnected uses it to replay a request made before the client connected. Provider outages
 * clear the fix through locationLost, and stopUpdates detaches everything.
 */
package app.brisaria.android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.brisaria.android.BrisariaErrors;
import app.brisaria.android.activity.BrisariaLogger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Location tracker using either the plain Android system or the google play service
 */
public class BrisariaLocationTracker implements LocationListener, LocationTracker, com.google.android.gms.location.LocationListener, SensorEventListener {

	private static final long ONE_HOUR = 60 * 60 * 1000;
	/**
	 * A fix is used only if its age modulo one hour is at most this; see onLocationChanged.
	 */
	private static final long LAST_LOCATION_TIME_THREASHOLD = 10 * 60 * 1000; // 10 min
    private final Context context;
    private final SensorManager mSensorManager;
    private final Sensor mCompass;
    /**
     * Guards gmsStatus writes in setGmsStatus and the null check in requestGMSUpdates.
     */
    private final Object lock = new Object();

    private final String TAG = this.getClass().getCanonicalName();

	private GoogleApiClient googleApiClient;
	private LocationManager locationManager;
	/**
	 * Null means no connection outcome is known yet, either before the first callback or after
	 * locationLost; in that state requestGMSUpdates only records REQUEST_UPDATE.
	 */
	private GMSStatus gmsStatus;
	private volatile Location location;
	private volatile Location prevLocation;
	/**
	 * -1 while no fix is held.
	 */
	private float currentAccuracy;
    /**
     * Reused for every GMS request; its interval and priority are overwritten each time.
     */
    private LocationRequest locationRequest = new LocationRequest();
	/**
	 * Holds at most one tracker, because setDistanceTracker clears the set before adding.
	 */
	private Set<DistanceTracker> distanceTrackers;
	private ArrayList<Listener> locationListeners;
	/**
	 * Kept so that gmsConnected can replay the GMS request with the same interval.
	 */
	private int minTime;
	private float minDistance;
    private Provider provider;

    /**
     * Connection state of the GMS client, used to resume pending update requests once connected.
     */
    private enum GMSStatus {
        GMS_CONNECTED,
        GMS_SUSPENDED,
        GMS_FAILED,
        REQUEST_UPDATE
    }

    public BrisariaLocationTracker(Context context, Listener listener){
        currentAccuracy = -1;
        distanceTrackers = new HashSet<DistanceTracker>();
		locationListeners = new ArrayList<Listener>();

		// The collections already exist before this check, but a null context still aborts
		// construction.
		if (context == null){
			throw new IllegalArgumentException(BrisariaErrors.NULL_PARAMETER.message);
		}
		this.context = context;
		this.addLocationListener(listener);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor reports azimuth in degrees in values[0].
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    private float sensorAzimuth;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rounded to whole degrees, so 123.6 becomes 124.
        int sensorAzimuth = Math.round(event.values[0]);
        this.sensorAzimuth = sensorAzimuth;
    }

    /**
     * Create the location providers
     *
     */
    private void createProvider(final Context context, final Provider provider){
		// The manager or client is built only on the first call and reused afterwards, while
		// this.provider is updated on every call.
		switch(provider){
		case GPS:
			if (locationManager == null){
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			break;
		case GMS:
			if (googleApiClient == null){
				// setup the GMS provider
				createGMS(context);
			}
			break;
		// Unreachable for the two current enum values; any other value throws.
		default:
			throw new IllegalArgumentException(BrisariaErrors.NOT_IMPLEMENTED.message + provider);
        }
        this.provider = provider;
    }


	@Override
	public void onLocationChanged(Location location) {
        if (location == null){
            return;
        }

        // Example: an age of 3,605,000 ms (one hour and 5 s) leaves 5,000 after the modulo and is
        // kept; an age of 700,000 ms exceeds 600,000 and is dropped. A 55‑minute age leaves
        // 3,300,000 and is also dropped.
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - location.getTime());
		if (diff % ONE_HOUR > LAST_LOCATION_TIME_THREASHOLD) {
            BrisariaLogger.d(TAG, String.format("not using old location %s, location time: %s, phone time: %s, diff = %s ms",location, new Date(location.getTime()), new Date(now), diff));
			return;
		}

        // A bearing of 0 is treated as missing and replaced by the compass azimuth once one has
        // been read. A true due‑north bearing is replaced as well.
        if(location.getBearing() == 0 && sensorAzimuth != 0){
            location.setBearing(sensorAzimuth);
        }

		// The fix is stored before listeners are notified, so a listener that calls getLocation
		// sees the new fix.
		updateLocation(location);
		notifyLocationChanged();
	}

	private void updateLocation(final Location location){
        if (location == null){
            return;
        }

		final float accuracy = location.getAccuracy();

        if (accuracy != currentAccuracy){
            currentAccuracy = accuracy;
		}

        // A repeated position is only logged; it is still stored and forwarded to the distance
        // trackers.
        if (this.location != null && location.getLatitude() == this.location.getLatitude() && location.getLongitude() == this.location.getLongitude()){
            BrisariaLogger.d(TAG, "Same position in tracker: ");
        }

        prevLocation = this.location;
        this.location = location;

		for (DistanceTracker distanceTracker : distanceTrackers) {
			distanceTracker.locationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both count as losing the fix; AVAILABLE
		// changes nothing.
		if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE){
			locationLost();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		locationLost();
	}

	@Override
	public Location getLocation() {
		return this.location;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public void requestUpdates(Provider provider, int minTimeInMs, float minDistanceInMeters) {
		// The rates are stored before the null check, and minTime is later reused by gmsConnected.
		// Only the GPS branch uses minDistance.
		this.minTime = minTimeInMs;
		this.minDistance = minDistanceInMeters;
		if (provider == null){
			throw new IllegalArgumentException(BrisariaErrors.NULL_PARAMETER.message);
		}

        // Create the correct provider
        createProvider(context, provider);
		switch(provider){
		case GPS:
            if (locationManager != null){
                // If neither fine nor coarse permission is granted, GPS registration is skipped,
                // but the compass is still registered below.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Location permission not yet granted");
                    break;
                }
                // Callbacks run on the main looper. The last known fix goes through
                // onLocationChanged, so the staleness filter and bearing fill also apply to it.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeInMs, minDistanceInMeters, this, Looper.getMainLooper());
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation != null) {
                    onLocationChanged(lastKnownLocation);
                }
			}
			break;
		case GMS:
            /* Request location updates with the given interval. If we happen to be connected
             * the callback will be called. */
			requestGMSUpdates(minTimeInMs);
			break;
		default:
			// Case already handled before
			break;
		}

        // request compass updates
        mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void stopUpdates() {
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
		if (googleApiClient != null){
			try{
				// Throws IllegalStateException when the client is not connected. The finally block
				// still disconnects and nulls the client, so the next GMS request builds a new
				// one.
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			}
			catch (IllegalStateException e){
				BrisariaLogger.d(TAG, "GoogleClientAPi is probably not connected");
			}
			finally{
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()){
					googleApiClient.disconnect();
				}
				googleApiClient = null;
			}
		}
        mSensorManager.unregisterListener(this);
		// The fix is cleared without notifying listeners, and gmsStatus is left as it was.
		this.location = null;
	}

	@Override
	public void addLocationListener(Listener listener) {
		// Duplicates, judged by equals, are ignored, so each listener is notified once per event.
		if(!locationListeners.contains(listener)){
			locationListeners.add(listener);
		}
	}
	
	public void removeLocationListener(Listener listener){
		locationListeners.remove(listener);
	}

	@Override
	public void setDistanceTracker(DistanceTracker distanceTracker) {
		// Replaces any previous tracker; passing null removes it.
		distanceTrackers.clear();
		if (distanceTracker != null){
			distanceTrackers.add(distanceTracker);
		}
	}
	
	private void notifyLocationChanged(){
		for (LocationTracker.Listener listener: locationListeners){
			listener.onLocationChanged(this);
		}
	}
	
	private void locationLost() {
		currentAccuracy = -1;
		this.location = null;
		// Resetting the status to null makes the next GMS request wait for a connection callback.
		this.gmsStatus = null;
		notifyLocationLost();
	}
	
	private void notifyLocationLost(){
		for (LocationTracker.Listener listener: locationListeners){
			listener.onLocationLost(this);
		}
	}

	/**
	 * Create the GMS providers
	 */
	private void createGMS(Context context) {
		// connect() is asynchronous, and the three callbacks drive gmsConnected, gmsSuspended and
		// gmsFailed.
		googleApiClient = new GoogleApiClient.Builder(context).
				addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

					@Override
					public void onConnected(Bundle arg0) {
						gmsConnected();
					}

					@Override
					public void onConnectionSuspended(int cause) {
						gmsSuspended(cause);
					}
				}).
				addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

					@Override
					public void onConnectionFailed(ConnectionResult result) {
						gmsFailed(result.toString());
					}
				}).
				addApi(LocationServices.API).build();
		googleApiClient.connect();
	}

	private void gmsConnected() {
		BrisariaLogger.d(TAG, "connected to GMS");
		GMSStatus priorStatus = gmsStatus;
        setGmsStatus(GMSStatus.GMS_CONNECTED);
		// The request is replayed after a deferred request, a failure or a suspension. A null
		// prior status (nothing requested yet) or an earlier GMS_CONNECTED triggers no request
		// here.
		if (priorStatus == GMSStatus.REQUEST_UPDATE || priorStatus == GMSStatus.GMS_FAILED || priorStatus == GMSStatus.GMS_SUSPENDED ){
			requestGMSUpdates(minTime);
		}
	}

	private void gmsSuspended(int cause){
		BrisariaLogger.d(TAG, "connection suspended " + cause);
		// locationLost sets gmsStatus to null first and SUSPENDED is written after it. In the
		// reverse order the status would end as null.
		locationLost();
		setGmsStatus(GMSStatus.GMS_SUSPENDED);
	}

	private void gmsFailed(String cause){
		BrisariaLogger.e(TAG, "Filed to connect to GMS:" + cause, null);
		// Same ordering as gmsSuspended, so the status ends as GMS_FAILED.
		locationLost();
		setGmsStatus(GMSStatus.GMS_FAILED);
	}

	private void setGmsStatus(GMSStatus status){
		synchronized(lock){
			gmsStatus = status;
		}
	}

    /**
	 * Request updates from the GMS location provider
	 *
	 * @param minTimeInMs
	 *            minimum time between locations in milliseconds
	 */
	@SuppressWarnings("deprecation")
	private void requestGMSUpdates(final int minTimeInMs) {
		// A null client means updates were stopped or GMS was never created.
		if (googleApiClient == null){
			// Request ignored, paused?
			BrisariaLogger.d(TAG,"GMS api client is null, not requesting updates. Paused?");
			return;
		}
        synchronized (lock) {
            // Not yet connected, so the request is marked and gmsConnected replays it with
            // minTime. FAILED or SUSPENDED does not defer; the call goes ahead and may hit the
            // catch below.
            if (gmsStatus == null) {
                setGmsStatus(GMSStatus.REQUEST_UPDATE);
                return;
            }
        }

		// Normal and fastest interval are equal, so a 1000 ms request asks for fixes every 1000
		// ms.
		locationRequest.setInterval(minTimeInMs);
		locationRequest.setFastestInterval(minTimeInMs);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		try{
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location permission not yet granted");
                // Marking FAILED makes the next onConnected callback retry the request.
                setGmsStatus(GMSStatus.GMS_FAILED);
                return;
            }

			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this, Looper.getMainLooper());

            Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // getLastLocation may return null, which onLocationChanged ignores.
            onLocationChanged(lastKnownLocation);
        }
		catch (IllegalStateException e){
			// Thrown when the client is not connected; FAILED lets a later onConnected replay the
			// request.
			setGmsStatus(GMSStatus.GMS_FAILED);
		}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
