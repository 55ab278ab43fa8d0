// Stands in for the Facebook SDK 3.x AccessTokenSource: only the parameter type of
// AccessToken.createFromExistingAccessToken (the app passes null).
package com.facebook;

public enum AccessTokenSource {
	NONE
}
