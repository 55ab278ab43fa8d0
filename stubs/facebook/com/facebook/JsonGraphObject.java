// Part of the Facebook SDK 3.x stand-in: the one GraphObject/GraphUser implementation, reading
// its JSONObject.
package com.facebook;

import org.json.JSONObject;

import com.facebook.model.GraphUser;

class JsonGraphObject implements GraphUser {
	private final JSONObject json;

	JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	@Override
	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String getId() {
		return json.optString("id", null);
	}

	@Override
	public String getName() {
		return json.optString("name", null);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
