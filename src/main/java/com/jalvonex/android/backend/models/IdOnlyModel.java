/*
 * Carries a single string identifier, _id, with a plain getter and setter.
 */
package com.jalvonex.android.backend.models;

public class IdOnlyModel {

	private String _id;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}
}
