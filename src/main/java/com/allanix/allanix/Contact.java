/*
 * Wraps one contact's key-value map and gives it an identity based only on its FB_ID entry, so
 * contacts can be deduplicated in hash-based collections.
 */
package com.allanix.allanix;

import java.util.HashMap;

public class Contact {
	
	/**
	 * Holds the caller's map by reference; later changes to that map show up here, including
	 * changes to FB_ID that alter the hash.
	 */
	private HashMap<String, String> data;
	
	Contact(HashMap<String, String> contactData) {
		data = contactData;
	}
	
	public HashMap<String, String> getData() {
		return data;
	}

	/**
	 * With no FB_ID the result is 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((data.get(CommonUtilities.FB_ID) == null) ? 0 : data.get(CommonUtilities.FB_ID).hashCode());
		return result;
	}

	/**
	 * Agrees with hashCode: two contacts are equal whenever their FB_ID values match, including
	 * both missing, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Contact))
			return false;
		Contact other = (Contact) obj;
		if (data.get(CommonUtilities.FB_ID) == null) {
			if (other.data.get(CommonUtilities.FB_ID) != null)
				return false;
		} else if (!data.get(CommonUtilities.FB_ID).equals(other.data.get(CommonUtilities.FB_ID)))
			return false;
		return true;
	}
	
}
