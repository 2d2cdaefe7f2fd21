/*
 * A mutable holder for one snapshot of user context: gender, interests, event text, custom
 * variables, device, geo and profile JSON, a location fix with its place type and confidence, home
 * and office locations, and a date. Several values are kept as strings and converted when read.
 * Gender and location type are matched case-insensitively onto enums with a fallback, and
 * coordinates and confidence are parsed to numbers, giving 0 on failure. Setters store the given
 * references directly except setVariablesData, which copies the entries into a new map.
 */
package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.data.types.GenderType;
import velverix.data.types.LocationType;
import velverix.data.types.ServerGender;

public class ContextData {

	/**
	 * Strings start empty and the interest array starts as an empty JSONArray, while the three
	 * JSON objects and both Locations stay null until set.
	 */
	private String genderString = "";
	private JSONArray userInterestData = new JSONArray();
	private String eventData = "";
	/**
	 * Raw map that stays null until setVariablesData runs, so getVariablesData can return null.
	 */
	private HashMap variablesData = null;
	private JSONObject deviceMetricsData = null;
	private JSONObject geoMetricsData = null;
	private JSONObject profileData = null;

	private String locationProvider = "";
	private String locationLat = "";
	private String locationLong = "";
	private String locationType = "";
	private long locationTime = 0;
	private String locationConfidence = "";
	private Location homeLocation;
	private Location officeLocation;
	
	private long date;

	public void setGenderType(String genderType) {
		genderString = genderType;
	}

	/**
	 * Returns the raw stored string, as opposed to the enum parsed by getGenderType.
	 */
	public String getGenderSType() {
		return genderString;
	}

	/**
	 * Each gender accepts either its server spelling or the enum's own string form. A null, empty
	 * or unrecognised value gives NOGENDERVALUE.
	 */
	public GenderType getGenderType() {
		GenderType genderType = GenderType.NOGENDERVALUE;
		if (genderString != null && genderString.length() > 0) {
			if (genderString.equalsIgnoreCase(ServerGender.GENDERSERVERMALE.toString()) || genderString.equalsIgnoreCase(GenderType.MALE.toString())) {
				genderType = GenderType.MALE;
			} else if (genderString.equalsIgnoreCase(ServerGender.GENDERSERVERFEMALE.toString()) || genderString.equalsIgnoreCase(GenderType.FEMALE.toString())) {
				genderType = GenderType.FEMALE;
			} else if (genderString.equalsIgnoreCase(ServerGender.GENDERSERVERUNKOWN.toString()) || genderString.equalsIgnoreCase(GenderType.NOGENDERVALUE.toString())) {
				genderType = GenderType.NOGENDERVALUE;
			} else {
				genderType = GenderType.NOGENDERVALUE;
			}
		}
		return genderType;
	}

	public void setInterestData(JSONArray interestData) {
		userInterestData = interestData;
	}

	public JSONArray getUserInterestData() {
		return userInterestData;
	}

	public void setEventData(String eventData) {
		this.eventData = eventData;
	}

	public String getEventData() {
		return eventData;
	}

	/**
	 * Copies the entries into a fresh HashMap, so later changes to the caller's map do not reach
	 * this object, although keys and values are shared. A null argument throws
	 * NullPointerException.
	 */
	public void setVariablesData(@SuppressWarnings("rawtypes") Map variablesData) {
		this.variablesData = new HashMap();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Set<Map.Entry> entries = variablesData.entrySet();
		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : entries) {
			this.variablesData.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Returns the internal map itself, so changes made by the caller do alter this object.
	 */
	public HashMap getVariablesData() {
		return variablesData;
	}

	public void setDeviceMetricsData(JSONObject deviceMetrics) {
		this.deviceMetricsData = deviceMetrics;
	}

	public JSONObject getDeviceMetricsData() {
		return deviceMetricsData;
	}

	public void setGeoMetricsData(JSONObject geoMetrics) {
		this.geoMetricsData = geoMetrics;
	}

	public JSONObject getGeoMetricsData() {
		return geoMetricsData;
	}

	public void setProfileData(JSONObject profile) {
		this.profileData = profile;
	}

	public JSONObject getProfileData() {
		return profileData;
	}

	public void setHomeLocation(Location location) {
		homeLocation = location;
	}

	public Location getHomeLocation() {
		return homeLocation;
	}

	public void setOfficeLocation(Location location) {
		officeLocation = location;
	}

	public Location getOfficeLocation() {
		return officeLocation;
	}

	public void setLocationProvider(String locationProvider) {
		this.locationProvider = locationProvider;
	}

	/**
	 * Returns "" instead of null when no provider was set or null was stored.
	 */
	public String getLocationProvider() {
		String location = "";
		if (locationProvider != null && locationProvider.length() > 0) {
			location = locationProvider;
		}
		return location;
	}

	public void setLocationLat(String locationLat) {
		this.locationLat = locationLat;
	}

	public void setLocationLong(String locationLong) {
		this.locationLong = locationLong;
	}

	public void setLocationTime(long time) {
		this.locationTime = time;
	}

	public long getLocationTime() {
		return locationTime;
	}

	/**
	 * Null, empty or unparsable text yields 0.0 and prints a stack trace. The default "" fails
	 * parsing, so an unset latitude returns 0.0, while "12.5" returns 12.5.
	 */
	public double getLocationLat() {
		double lat = 0.0;
		try {
			lat = Double.parseDouble(locationLat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lat;
	}

	public double getLocationLong() {
		double lon = 0.0;
		try {
			lon = Double.parseDouble(locationLong);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lon;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	/**
	 * A null value is normalised to "" and stored back. Matching ignores case, so "Transit" gives
	 * TRANSPORT, and any unlisted string, including "", falls back to OTHER.
	 */
	public LocationType getLocationType() {
		if (locationType == null) {
			locationType = "";
		}
		LocationType type = LocationType.OTHER;

		if (locationType.equalsIgnoreCase("home")) {
			type = LocationType.HOME;
		} else if (locationType.equalsIgnoreCase("bar")) {
			type = LocationType.BAR;
		} else if (locationType.equalsIgnoreCase("cafe")) {
			type = LocationType.CAFE;
		} else if (locationType.equalsIgnoreCase("life_style")) {
			type = LocationType.LIFE_STYLE;
		} else if (locationType.equalsIgnoreCase("office")) {
			type = LocationType.OFFICE;
		} else if (locationType.equalsIgnoreCase("none")) {
			type = LocationType.NONE;
		} else if (locationType.equalsIgnoreCase("other")) {
			type = LocationType.OTHER;
		} else if (locationType.equalsIgnoreCase("park")) {
			type = LocationType.PARK;
		} else if (locationType.equalsIgnoreCase("restaurant")) {
			type = LocationType.RESTAURANT;
		} else if (locationType.equalsIgnoreCase("school")) {
			type = LocationType.SCHOOL;
		} else if (locationType.equalsIgnoreCase("shopping_mall")) {
			type = LocationType.SHOPPING_MALL;
		} else if (locationType.equalsIgnoreCase("super_market")) {
			type = LocationType.SUPER_MARKET;
		} else if (locationType.equalsIgnoreCase("train_station")) {
			type = LocationType.TRAIN_STATION;
		} else if (locationType.equalsIgnoreCase("transit")) {
			type = LocationType.TRANSPORT;
		} else if (locationType.equalsIgnoreCase("university")) {
			type = LocationType.UNIVERSITY;
		} else if (locationType.equalsIgnoreCase("worship_place")) {
			type = LocationType.WORSHIP_PLACE;
		}
		return type;
	}

	public void setLocationConfidence(String locationConfidence) {
		this.locationConfidence = locationConfidence;
	}

	/**
	 * Null or empty text skips parsing, and bad numbers are swallowed without printing, unlike the
	 * coordinate getters; "0.75" gives 0.75f and "high" gives 0.0f.
	 */
	public float getLocationConfidence() {
		float confidence = 0.0f;
		if (locationConfidence != null && locationConfidence.length() > 0) {
			try {
				confidence = Float.parseFloat(locationConfidence);
			} catch (Exception e) {
			}
		}
		return confidence;
	}

	public void setDate(long date) { this.date = date; }

	public long getDate() {
		return date;
	}
}
