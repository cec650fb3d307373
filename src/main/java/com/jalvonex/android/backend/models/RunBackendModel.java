/*
 * Plain data holder for one run as exchanged with the backend: distance, speed, altitude, ascent
 * and duration figures, descriptive text, condition codes, a nested coordinates track and
 * bookkeeping fields. Each getter and setter returns or stores its field with no checks or
 * conversion. When Gson is set to exclude fields without @Expose, only the annotated fields are
 * written or read, and _id, userId and pictureId stay local.
 */
package com.jalvonex.android.backend.models;

import com.google.gson.annotations.Expose;

public class RunBackendModel {

	private String _id;
	
	@Expose
	private float ascent;

	@Expose
	private float avgSpeed;
	
	@Expose
	private float avgSpeedWithoutAscent;
	
	@Expose
	private String comment;

	/**
	 * Serialized as a nested object with its own type and coordinates keys; it stays null unless
	 * setCoords is called, and Gson's default settings leave a null value out of the output.
	 */
	@Expose
	private CoordinatesBackendModel coords;
	
	/**
	 * The timestamps and durations are raw long values; this class converts no units, so getters
	 * return exactly what was set or parsed.
	 */
	@Expose
	private long date;
	
	/**
	 * A primitive boolean, so when a response lacks this key Gson leaves it false, and a missing
	 * key cannot be told apart from an explicit false.
	 */
	@Expose
	private boolean deleted;
	
	@Expose
	private float descent;
	
	@Expose
	private float distance;
	
	/**
	 * Each WithoutAscent figure is stored separately from its plain counterpart, and nothing here
	 * keeps the two consistent.
	 */
	@Expose
	private float distanceWithoutAscent; 
	
	@Expose
	private long duration;
	
	@Expose
	private long durationWithoutAscent;
	
	@Expose
	private long lastModification;
	
	@Expose
	private String locationName;
	
	@Expose
	private float maxAltitude;
	
	@Expose
	private float maxSpeed;
	
	@Expose
	private float maxSpeedWithoutAscent;
	
	@Expose
	private float minAltitude;
	
	@Expose
	private String name;
	
	/**
	 * Condition and sport values are raw int codes with no range check, and they stay 0 when the
	 * key is missing from the input.
	 */
	@Expose
	private int snowConditionNumber;
	
	@Expose
	private int sportType;	
	
	@Expose
	private int weatherConditionNumber;
	
	private String userId;
	
	private String pictureId;
	
	public String get_id() {
		return _id;
	}
	
	public void set_id(String _id) {
		this._id = _id;
	}

	public float getAscent() {
		return ascent;
	}

	public void setAscent(float ascent) {
		this.ascent = ascent;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public float getAvgSpeedWithoutAscent() {
		return avgSpeedWithoutAscent;
	}

	public void setAvgSpeedWithoutAscent(float avgSpeedWithoutAscent) {
		this.avgSpeedWithoutAscent = avgSpeedWithoutAscent;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public CoordinatesBackendModel getCoords() {
		return coords;
	}

	public void setCoords(CoordinatesBackendModel coords) {
		this.coords = coords;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public float getDescent() {
		return descent;
	}

	public void setDescent(float descent) {
		this.descent = descent;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistanceWithoutAscent() {
		return distanceWithoutAscent;
	}

	public void setDistanceWithoutAscent(float distanceWithoutAscent) {
		this.distanceWithoutAscent = distanceWithoutAscent;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDurationWithoutAscent() {
		return durationWithoutAscent;
	}

	public void setDurationWithoutAscent(long durationWithoutAscent) {
		this.durationWithoutAscent = durationWithoutAscent;
	}

	public long getLastModification() {
		return lastModification;
	}

	public void setLastModification(long lastModification) {
		this.lastModification = lastModification;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public float getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(float maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public float getMaxSpeedWithoutAscent() {
		return maxSpeedWithoutAscent;
	}

	public void setMaxSpeedWithoutAscent(float maxSpeedWithoutAscent) {
		this.maxSpeedWithoutAscent = maxSpeedWithoutAscent;
	}

	public float getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(float minAltitude) {
		this.minAltitude = minAltitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSnowConditionNumber() {
		return snowConditionNumber;
	}

	public void setSnowConditionNumber(int snowConditionNumber) {
		this.snowConditionNumber = snowConditionNumber;
	}

	public int getSportType() {
		return sportType;
	}

	public void setSportType(int sportType) {
		this.sportType = sportType;
	}

	public int getWeatherConditionNumber() {
		return weatherConditionNumber;
	}

	public void setWeatherConditionNumber(int weatherConditionNumber) {
		this.weatherConditionNumber = weatherConditionNumber;
	}

	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getPictureId() {
		return pictureId;
	}
	
	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}
}
