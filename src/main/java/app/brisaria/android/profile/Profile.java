/*
 * Holds a user's profile as Gson parses it from JSON. SerializedName maps keys such as username,
 * avatar and images_all onto fields. sequenceCount and email have no annotation, so Gson matches
 * them by field name, and code can also set them through setters.
 */
package app.brisaria.android.profile;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile info of a user
 */
public class Profile {

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getSequenceCount() {
		return sequenceCount;
	}

	public void setSequenceCount(int sequenceCount) {
		this.sequenceCount = sequenceCount;
	}

	/**
	 * One histogram entry of a day value and a count, filled only by Gson because it has no
	 * setters.
	 */
	public class Histogram {

		private long day;

		private int count;

		public long getDay() {
			return day;
		}


		public int getCount() {
			return count;
		}

	}

	/**
	 * Stays null when the JSON has no histogram key, and getHistograms then returns null.
	 */
	@SerializedName("histogram")
	ArrayList<Histogram> histograms;

	@SerializedName("images_all")
	private int images;

	@SerializedName("key")
	private String key;

	public int getImages() {
		return images;
	}

	public void setImages(int images) {
		this.images = images;
	}

	@SerializedName("connections_all")
	private int connections;

	@SerializedName("distance_all")
	private int distance;

	private int sequenceCount;

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public List<Histogram> getHistograms() {
		return histograms;
	}

	@SerializedName("username")
	private String name;

	@SerializedName("about")
	private String about;

	private String email;

	public String getName() {
		return name;
	}

	public String getAbout() {
		return about;
	}

	public String getAvatarURL() {
		return avatarURL;
	}

	@SerializedName("avatar")
	private String avatarURL;

	public int getConnections() {
		return connections;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}
}
