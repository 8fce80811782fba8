/*
 * Decides whether the camera should capture at a position and heading, based on images already
 * known nearby. Known images are grouped into square boxes kept in boundingBoxCache;
 * shouldTakePicturesHere checks every box containing the point and, if none does, starts a
 * background fetch of images around it. The fetch is asynchronous, so a point outside all cached
 * boxes returns true and is only covered by later calls once its box has been added.
 */
package app.brisaria.android.sensors;

import android.os.AsyncTask;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCaptureReasoner {
	/**
	 * Half-width in degrees of each fetched box, so a box spans 0.02 degrees of latitude and of
	 * longitude around the point it was fetched for.
	 */
	public static final double DELTA = 0.01;
	/**
	 * Maximum angle in the positive and negative direction. So, the actual range of allowed angles is two times this.
	 */ 
	private static final double MAX_ANGLE_IN_BOTH_DIRECTIONS = 20;
	private static final String TAG = AutoCaptureReasoner.class.getName();
	/**
	 * Written by the fetch thread and read on the caller's thread; the copy-on-write list lets
	 * iteration run over a snapshot while boxes are added.
	 */
	List<BBox> boundingBoxCache = new CopyOnWriteArrayList<>();
	public boolean shouldTakePicturesHere(double lat, double lon, double ca, double delta) {
		boolean inBbox = false;
		boolean shootHere = true;
		for (BBox boundingBox : boundingBoxCache) {
			if (boundingBox.containsPoint(lat, lon)) {
				inBbox = true;
				// When several boxes contain the point, the result from the last one in list order
				// is kept.
				shootHere = !imagesCloseTo(boundingBox, lat, lon, ca, delta);
			}
		}
		if (!inBbox) {
			fetchImagesAround(lat, lon);
		}

		return shootHere;
	}

	private boolean imagesCloseTo(BBox boundingBox, double lat, double lon, double ca, double delta) {
		BrisariaLogger.d(TAG, String.format("Checking close for %s/%s, ca=%s", lat, lon, ca));
		boolean closeImageFound = false;
		long startTime = System.currentTimeMillis();
		for (MapImage image : boundingBox.imageCache.values()) {
			double deltaLon = image.lon - lon;
			double deltaLat = image.lat - lat;
			// delta bounds latitude and longitude separately, so the match area is a square, not a
			// circle.
			if (Math.abs(deltaLat)< delta && Math.abs(deltaLon) < delta) {
				BrisariaLogger.d(TAG, String.format("Checking CA of image %s, ca=%s", image.key, image.ca));
				double shortestAngle;
				// Takes the smaller of the two ways round the circle. For example ca=350 and image
				// ca=10 gives min(340, 20)=20, which is not below 20, so that image does not
				// block; ca=5 and image ca=355 gives min(350, 10)=10, which does.
				if (ca > image.ca) {
					shortestAngle = Math.min(ca - image.ca, image.ca + 360 - ca);
				} else {
					shortestAngle = Math.min(image.ca - ca, ca + 360 - image.ca);
				}
				if (shortestAngle < MAX_ANGLE_IN_BOTH_DIRECTIONS) {
					closeImageFound = true;
				}
			}
		}
		BrisariaLogger.d(TAG, String.format("Found close image: %s, searched %s images in %s ms", closeImageFound, boundingBox.imageCache.values().size(), System.currentTimeMillis() - startTime));
		return closeImageFound;
	}

	private void fetchImagesAround(final double lat, final double lon) {
		new AsyncTask<Double, Void, Void>() {
			@Override
			protected Void doInBackground(Double... params) {
				HttpClient httpClient = new DefaultHttpClient();
				double maxLat = params[0] + DELTA;
				double maxLon = params[1] + DELTA;
				double minLat = params[0] - DELTA;
				double minLon = params[1] - DELTA;
				String url = String.format("https://brisaria-read-api.herokuapp.com/v1/s/search?limit=1000&max-lat=%s&max-lon=%s&min-lat=%s&min-lon=%s&page=0", maxLat, maxLon, minLat, minLon);
				BrisariaLogger.d(TAG, String.format("GET %s", url));
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response;
				try {
					response = httpClient.execute(httpGet);
					HttpEntity entity = response.getEntity();
					String html = EntityUtils.toString(entity);
					BrisariaLogger.d(TAG, html);
					JSONObject jsonObject = new JSONObject(html);
					JSONArray features = jsonObject.getJSONArray("features");
					BBox boundingBox = new BBox(minLat, maxLat, minLon, maxLon);
					for(int i = 0; i < features.length(); i++) {
						JSONObject jsonObject1 = features.getJSONObject(i);
						JSONObject geometry = jsonObject1.getJSONObject("geometry");
						JSONArray coordinates = geometry.getJSONArray("coordinates");
						JSONArray keys = jsonObject1.getJSONObject("properties").getJSONArray("keys");
						JSONArray cas = jsonObject1.getJSONObject("properties").getJSONArray("cas");
						// A single-image feature may hold its coordinates either as one [lon, lat]
						// pair or nested inside an array; the first pair is used either way.
						if (coordinates.length() == 2 && keys.length() == 1) {//for some reason? it does not return an array of arrays?
							JSONArray coordinatesArray = coordinates.get(0) instanceof JSONArray ? (JSONArray) coordinates.get(0) : coordinates;
							MapImage mapImage = getMapImage((String) keys.get(0), coordinatesArray, cas.get(0));
							boundingBox.imageCache.put(mapImage.key, mapImage);
						} else {
							for(int j = 0; j < coordinates.length(); j++) {
								JSONArray coordinatesArray = (JSONArray) coordinates.get(j);
								MapImage mapImage = getMapImage((String) keys.get(j), coordinatesArray, cas.get(j));
								boundingBox.imageCache.put(mapImage.key, mapImage);
							}
						}
					}
					// The box is cached only after every feature parsed; any exception drops it,
					// so a later call in the same area fetches again.
					boundingBoxCache.add(boundingBox);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			private MapImage getMapImage(String key, JSONArray coordinatesArray, Object o1) throws JSONException {
				double ca = 0;
				if (o1 instanceof Integer) {
					ca = 1d * (Integer) o1;//e.g. 229
				} else if (o1 instanceof Double) {
					ca = (double) o1;
				} else if (o1 instanceof Long) {//better be safe
					ca = Double.parseDouble(o1.toString());//e.g. 229
				} else {
					BrisariaLogger.d(TAG, "could not parse " + o1);
				}
				return new MapImage(key,
						(Double) coordinatesArray.get(0),//lon
						(Double) coordinatesArray.get(1),//lat, not sure why brisaria switches these around?
						ca);
			}
		}.execute(lat, lon);
	}
}
