/*
 * Holds a track as a type tag fixed to "LineString" plus a list of points; the list is created on
 * the first addPoint, so getCoordinates returns null until a point is added or a list is set.
 */
package com.jalvonex.android.backend.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class CoordinatesBackendModel {
	
	@Expose
	private String type = "LineString";
	
	@Expose
    private ArrayList<Double[]> coordinates;
	
    public void addPoint(Double... point) {
        // Each point must have exactly eight values; any other count, zero included, throws before
        // the list is touched.
        if(point.length != 8) {
            throw new IllegalArgumentException("The number of provided arguments for the point is invalid.");
        }
        if(coordinates == null) {
            coordinates = new ArrayList<>();
        }
        coordinates.add(point);
    }
    
    public ArrayList<Double[]> getCoordinates() {
		return coordinates;
	}
    
    public void setCoordinates(ArrayList<Double[]> coordinates) {
		this.coordinates = coordinates;
	}
}
