/*
 * Carries one recorded fix between the app and the backend: setters fill a TrackPoint, and the two
 * static methods turn a list of points into a CoordinatesBackendModel and back, one row of eight
 * values per point in a fixed order. Both methods rely on that order matching slot by slot, so a
 * change to it must be made in both.
 */
package com.jalvonex.android.model;

import com.jalvonex.android.backend.models.CoordinatesBackendModel;

import java.util.ArrayList;

/**
 * A recorded fix of a run, as stored in the Location table. runRowId holds the row id of its run and
 * paused marks an ascent location.
 */
public class TrackPoint {

    /**
     * Neither index nor runRowId is part of the backend row, so points read by fromBackendModel
     * keep both at 0.
     */
    private int index;
    private int runRowId;
    private double altitude;
    private double heading;
    private double latitude;
    private double longitude;
    private boolean paused;
    private float speed;
    private long time;
    private double accuracy;

    /**
     * Eight values per point: longitude, latitude, altitude, time, speed, heading, accuracy and
     * paused (1 or 0).
     */
    public static CoordinatesBackendModel toBackendModel(ArrayList<TrackPoint> points) {
        CoordinatesBackendModel model = new CoordinatesBackendModel();
        for (TrackPoint point : points) {
            // time and speed are widened to double and paused becomes 1.0 or 0.0, so every slot of
            // the row is a number.
            model.addPoint(point.longitude, point.latitude, point.altitude, (double) point.time,
                    (double) point.speed, point.heading, point.accuracy, point.paused ? 1.0 : 0.0);
        }
        return model;
    }

    public static ArrayList<TrackPoint> fromBackendModel(CoordinatesBackendModel model) {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        // A null model or null coordinates give an empty list rather than null.
        if (model == null || model.getCoordinates() == null)
            return points;
        // Each row must hold at least eight non-null values; a shorter row throws
        // ArrayIndexOutOfBoundsException and a null element throws NullPointerException on
        // unboxing.
        for (Double[] values : model.getCoordinates()) {
            TrackPoint point = new TrackPoint();
            point.longitude = values[0];
            point.latitude = values[1];
            point.altitude = values[2];
            // longValue drops any fraction, so 1500.9 becomes 1500.
            point.time = values[3].longValue();
            point.speed = values[4].floatValue();
            point.heading = values[5];
            point.accuracy = values[6];
            // Only exactly 1.0 reads as paused; 0.0, 0.5 or 2.0 all give false.
            point.paused = values[7] == 1;
            points.add(point);
        }
        return points;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRunRowId() {
        return runRowId;
    }

    public void setRunRowId(int runRowId) {
        this.runRowId = runRowId;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
