/*
 * Gson model of a sequence list response: a list of features, each wrapping the properties of one
 * captured sequence, with image keys held in a nested coordinate-properties object. captured_at
 * maps to captureTime through SerializedName. The accessors turn the nested fields into plain
 * values for the profile cards.
 */
package app.brisaria.android.profile;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileSequences {
	ArrayList<Feature> features = new ArrayList<Feature>();

	public List<Feature> getFeatures() {
		return features;
	}

	public class Feature {

		private Properties properties;

		public Properties getProperties() {
			return properties;
		}
	}

	public class Properties {
		private String key;
		@SerializedName("captured_at")
		private Date captureTime;
		private boolean starred;
		private String user;
		private int views;
		CoordinateProperties coordinateProperties;

        /**
         * Returns null for an empty key list; the coordinate properties and their key list must
         * both be present, or this throws NullPointerException.
         */
        public String getFirstImageKey() {
            List<String> imageKeys = getCoordinateProperties().getImage_keys();
            return imageKeys.isEmpty() ? null : imageKeys.get(0);
        }

        public CoordinateProperties getCoordinateProperties() {
            return coordinateProperties;
        }

        /**
         * Milliseconds since the epoch; captured_at must have been parsed, since a null date
         * throws here.
         */
        public long getCaptureTime() {
            return captureTime.getTime();
        }

        public String getKey() {
            return key;
        }

        public boolean isStarred() {
            return starred;
        }

        public String getUser() {
            return user;
        }

        public int getViews() {
            return views;
        }
	}

	/** Class holds nested properties. */
	private class CoordinateProperties {
		List<String> image_keys;
		List<Float> cas;

		public List<String> getImage_keys() {
		    return image_keys;
        }

        public List<Float> getCas() {
		    return cas;
        }
	}
}
