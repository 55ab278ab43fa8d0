/*
 * Holds process-wide state in static fields and sets up the shared image loader once when the
 * application starts. The three login values live only in one in-memory map: setPrefs fills it and
 * the three getters read from it, so each getter returns null until setPrefs has run.
 */
package com.allanix.allanix;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class Allanix extends Application {
	private static int pendingNotificationsCount = 0;
	private static HashMap<String, String> mPrefs = new HashMap<String, String>();
	static ArrayList<HashMap<String, String>> PARTICIPANTS_LIST = new ArrayList<HashMap<String, String>>();
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading()
        	.cacheInMemory()
        	.cacheOnDisc()
        	.build();
        
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
        	.defaultDisplayImageOptions(displayImageOptions)
        	.build();
        
        // The image loader must be initialized before any displayImage call, such as those in the
        // participant adapters' rows. Application.onCreate runs before any activity is created, so
        // the loader is ready by then.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }
	
    public static int getPendingNotificationsCount() {
		return pendingNotificationsCount;
	}
    
    public static void setPendingNotificationsCount(int value) {
    	pendingNotificationsCount = value;
	}
    
    /**
     * Each call overwrites all three keys; passing null for one stores null for that key.
     */
    public static void setPrefs(String myUserId, String accessToken, String facebookAccessToken) {
    	mPrefs.put("myUserId", myUserId);
    	mPrefs.put("accessToken", accessToken);
    	mPrefs.put("facebookAccessToken", facebookAccessToken);
	}
    
    /**
     * Returns the live map, not a copy, so a caller's changes are seen by the getters.
     */
    public static HashMap<String, String> getPrefs() {
    	return mPrefs;
	}
    
    public static String getMyUserId() {
    	return mPrefs.get("myUserId");
    }
    
    public static String getAccessToken() {
    	return mPrefs.get("accessToken");
    }
    
    public static String getFacebookAccessToken() {
    	return mPrefs.get("facebookAccessToken");
    }
}
