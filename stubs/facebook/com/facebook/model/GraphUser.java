// Stands in for the Facebook SDK 3.x GraphUser: a Graph user ({"id","name"}).
package com.facebook.model;

public interface GraphUser extends GraphObject {
	public String getId();

	public String getName();
}
