/*
 * Posts form parameters to a server over HTTPS in the background and passes the reply text to a
 * Handler. execute needs four arguments in this order: the URL, the request pairs, extra pairs or
 * null, and the Handler. doInBackground tries up to four times and keeps the first body it reads.
 * onPostExecute sends that body, or a fixed JSON error, in msg.obj, and copies every request and
 * extra pair into the message data.
 */
package com.allanix.allanix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * This class deals with the main communication with AllaNix server.
 */
public class JSONfunctions extends AsyncTask<Object, Void, Boolean> {
	
	private static final String TAG = "JSONfunctions";
	/**
	 * The loop runs from 0 through this value, so 3 gives four attempts in all.
	 */
	private static final int MAX_FAILED_REQUESTS = 3;
	/**
	 * Sent in place of a response when every attempt fails.
	 */
	private static final String ERROR = "{\"error\": {\"code\": 503, \"message\": \"Unable to contact AllaNix server\"}}";
	
	private String mResponse;
	private List<NameValuePair> mNameValuePairs;
	private List<NameValuePair> mNameValuePairsExtra;
	private Handler mHandler;
	
	@Override
    protected Boolean doInBackground(Object... params) {
    	
    	String serverUrl = (String) params[0];
    	mNameValuePairs = (List<NameValuePair>) params[1];
    	mNameValuePairsExtra = (List<NameValuePair>) params[2];
    	mHandler = (Handler) params[3];
    	
        InputStream is;
        String response;
        
		// Tries to connect to AllaNix server
        for (int i = 0; i <= MAX_FAILED_REQUESTS; i++) {
	        try {
	        	// Each attempt builds a fresh client whose registry knows only https on port 443,
	        	// so the URL must use https.
	        	HttpClient httpClientDefault = new DefaultHttpClient();
	            SchemeRegistry registry = new SchemeRegistry();
	            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
	            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	            registry.register(new Scheme("https", socketFactory, 443));
	            SingleClientConnManager connectionManager = new SingleClientConnManager(httpClientDefault.getParams(), registry);
	            DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpClientDefault.getParams());
	            HttpPost httppost = new HttpPost(serverUrl);
	            // Parameters are sent URL-encoded as UTF-8 in the POST body.
	            httppost.setEntity(new UrlEncodedFormEntity(mNameValuePairs, "UTF-8"));
	            HttpResponse httpResponse = httpClient.execute(httppost);
	            HttpEntity entity = httpResponse.getEntity();
	            is = entity.getContent();
	            try {
	                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	                    StringBuilder strBuilder = new StringBuilder();
	                    String line = null;
	                    while ((line = reader.readLine()) != null) {
	                            // Each line gets a trailing newline, including the last one.
	                            strBuilder.append(line + "\n");
	                    }
	                    is.close();
	                    response = strBuilder.toString();
	                    mResponse = response;
	                    return true;
	            } catch (Exception e) {
	                    Log.e(TAG, "Error converting result "+e.toString());
	            } finally {
	                    // Closes the connection and its stream, whether the read ended or failed.
	                    connectionManager.shutdown();
	            }
	    	} catch (Exception e) {
	            // Any failure while building, sending or reading ends this attempt, and the loop
	            // tries again.
	            Log.e(TAG, "Error in http connection "+e.toString());
	    	}
        }
        return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	
    	Message msg = new Message();
    	// false means that no attempt produced a body.
    	if (result == false) {
    		// If it can not connect to AllaNix server shows an error message
    		mResponse = ERROR;
    	}
    	msg.obj = mResponse;
    	
    	Bundle data = new Bundle();
    	Iterator<NameValuePair> i = mNameValuePairs.iterator();
    	NameValuePair item;
		while(i.hasNext()) {
			item = i.next();
			// Request pairs are copied first, so an extra pair with the same name overwrites them.
			data.putString(item.getName(), item.getValue());
		}
		if (mNameValuePairsExtra != null) {
	    	i = mNameValuePairsExtra.iterator();
			while(i.hasNext()) {
				item = i.next();
				data.putString(item.getName(), item.getValue());
			}
		}
		msg.setData(data);

		// dispatchMessage runs the handler's code at once on this thread, the UI thread, instead
		// of queueing the message.
		mHandler.dispatchMessage(msg);
    }
}
