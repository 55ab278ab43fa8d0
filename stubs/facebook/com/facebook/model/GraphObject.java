// Stands in for the Facebook SDK 3.x GraphObject: a Graph reply object over its org.json JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	public JSONObject getInnerJSONObject();
}
