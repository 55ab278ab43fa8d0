// Stands in for the Facebook SDK 3.x HttpMethod: how a stand-in Request reaches the Graph path.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
