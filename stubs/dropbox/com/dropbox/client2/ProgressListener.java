// Stands in for the Dropbox SDK v1 ProgressListener: told how many bytes of an upload or download have passed.
package com.dropbox.client2;

public abstract class ProgressListener {

	/** bytes = bytes done so far, total = bytes expected. */
	public abstract void onProgress(long bytes, long total);

	/** Least time in milliseconds between two onProgress calls. */
	public long progressInterval() {
		return 500;
	}
}
