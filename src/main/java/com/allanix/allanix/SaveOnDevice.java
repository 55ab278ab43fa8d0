/*
 * Downloads a file link into the public Downloads directory under a given name, with a progress
 * dialog shown from the constructor onward, so construction must happen on the UI thread.
 * doInBackground reads the Location header of the link without following redirects, then copies
 * the target into the file in 5 KB chunks. The dialog's button sets mCanceled and closes the
 * stream held in mFos, which stops the copy from the UI thread. onPostExecute dismisses the dialog
 * and toasts success, or mErrorMsg when the result is false.
 */
package com.allanix.allanix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SaveOnDevice extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = "SaveOnDevice";

    private Context mContext;
    private Context mApplicationContext;
    /**
     * Shared with the cancel button so it can close the stream while the copy loop is running.
     */
    private FileOutputStream mFos;
    private String mErrorMsg;
    private String mFileLink;
    private String mFileName;
    /**
     * Set from the UI thread by the dialog button and polled by the copy loop before each read.
     */
    private boolean mCanceled;

    private final ProgressDialog mDialog;


    public SaveOnDevice(Context context, String fileLink, String fileName) {
        mApplicationContext = context.getApplicationContext();
        
        mContext = context;
        mFileLink = fileLink;
        mFileName = fileName;

        mDialog = new ProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        // Back and outside taps cannot dismiss the dialog, so before completion the button is the
        // only way out.
        mDialog.setCancelable(false);
        mDialog.setMessage(mApplicationContext.getString(R.string.saving_on_dropbox));
        mDialog.setButton(ProgressDialog.BUTTON_POSITIVE, mApplicationContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCanceled = true;
                mErrorMsg = "Canceled";

                // mFos is null until the copy starts; canceling earlier only sets the flag, which
                // doInBackground checks on entry.
                if (mFos != null) {
                    try {
                        mFos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });

        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        if (mCanceled) {
            return false;
        }

  		try {
 
  			// Resolve the redirect manually and request the direct download
  			URL originalURL = new URL(mFileLink);
  			HttpURLConnection originalURLConnection = (HttpURLConnection) originalURL.openConnection();
  			// The first response is expected to be a redirect; following is turned off so its
  			// Location header can be read.
  			originalURLConnection.setInstanceFollowRedirects(false);
  			// A network failure is thrown here, as getHeaderField would answer it with null.
  			originalURLConnection.getResponseCode();
  			// With no Location header the text becomes "null?dl=1", which has no protocol, so the
  			// URL constructor throws MalformedURLException and the task returns false.
  			URL redirectedURL = new URL(originalURLConnection.getHeaderField("Location") + "?dl=1");  			
  			// openConnection only prepares the request; it is sent when getInputStream is called
  			// further down.
  			URLConnection redirectedURLConnection = redirectedURL.openConnection();			
  			Log.d(TAG, "redirectedURL: " + redirectedURL);
  		
  			
  			FileOutputStream outStream = null;

  		    String state = Environment.getExternalStorageState();
  		    // When storage is not mounted the method falls through to return false without setting
  		    // mErrorMsg.
  		    if (Environment.MEDIA_MOUNTED.equals(state)) {
  		    
  		    	File path = Environment.getExternalStoragePublicDirectory(
  		    	        Environment.DIRECTORY_DOWNLOADS);
  		    	    Log.d(TAG, "path: " + path.getPath());
  		    	File file = new File(path, mFileName);
  		    	// A name containing ".." or separators, such as "../x", resolves outside
  		    	// Downloads, and the task returns false before creating anything.
  		    	if (!isInsideDirectory(path, file)) {
  		    		return false;
  		    	}
  		    	// The Downloads directory may not exist yet, so it is created before the file.
  		    	path.mkdirs();
  		    	file.createNewFile();
  		    	
  		    	InputStream is = redirectedURLConnection.getInputStream();
  		    	
  		    	BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
  			    // The cancel button closes mFos, so a write after it fails.
  			    outStream = mFos = new FileOutputStream(file);
  			    
  			    
  			    byte[] buff = new byte[5 * 1024];
  		
  			    //Read bytes (and store them) until there is nothing more to read(-1) or the user cancels
  			    int len;
  			    // A cancel that lands during a write closes the stream, so the write throws
  			    // IOException; with mCanceled set, the catch below keeps the "Canceled" message.
  			    while (!mCanceled && (len = inStream.read(buff)) != -1)
  			    {
  			        outStream.write(buff,0,len);
  			    	Log.d(TAG, "Sto copiando");
  			    }
  			    
  			    
  			    //clean up
  			    Log.d(TAG, "HO FINITO!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  			    outStream.flush();
  			    outStream.close();
  			    inStream.close();
  			    // After a cancel the partial file stays on disk and false is returned.
  			    return !mCanceled;

  			    

       
  		    }
  		    
  		    return false;
    	
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// The stream closed by the cancel button also lands here; the flag keeps "Canceled"
			// instead of the network message.
			if (!mCanceled) {
				mErrorMsg = "Network error.  Try again.";
			}
		}
 
		return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // dismiss can throw when the host window is already gone, so failures are swallowed to
            // still show the toast.
            mDialog.dismiss();
        } catch (Exception e) {
            // We don't want to fail when the dialog can't be dismissed
        }

        if (result) {
        	showToast("Content saved in Downloads");

        } else {
            // mErrorMsg is assigned by the cancel button, or by a network failure.
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator matters: "/sdcard/Downloads/x" starts with "/sdcard/Download" but not with
     * "/sdcard/Download/", and a file equal to the directory itself also fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(directoryPath + File.separator);
    }

}
