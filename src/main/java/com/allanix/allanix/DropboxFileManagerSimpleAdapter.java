/*
 * Binds each row of the Dropbox file list from a map of string fields into a recycled row layout,
 * and styles parent-directory, folder and file rows differently. getView reads the row's map by
 * keys such as "file_name", "is_dir", "icon" and "thumb_exists", and sets the icon from the
 * drawable that "icon" names. Unless isScrolling is set, it also starts a DropboxGetThumbSmall
 * task, passing this adapter and the row's holder. In share mode the attach button calls
 * askConfirmation on the hosting DropboxFileManagerActivity with the row's fields; in browse and
 * preview modes the button is hidden.
 */
package com.allanix.allanix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;
import java.util.HashMap;

public class DropboxFileManagerSimpleAdapter extends SimpleAdapter {

	private static final String TAG = DropboxFileManagerSimpleAdapter.class.getSimpleName();

	/**
	 * The same list handed to SimpleAdapter; getView reads rows from it by position, so changes to
	 * it show on the next bind.
	 */
	private ArrayList<HashMap<String, String>> mResults;
	private Context mContext;
	private final DropboxAPI<?> mDropboxAPI;
	private final int mDropboxAccessMode;

    private int mThumbSize;

    /**
     * Set from outside this class; while it is true, getView starts no thumbnail downloads and
     * rows show only their icon resources.
     */
    boolean isScrolling;

	/**
	 * Keeps a row's child views in the row's tag, so a recycled row needs no findViewById lookups;
	 * position is rewritten on every bind.
	 */
	static class ViewHolder {
		private TextView dropboxFileName, dropboxSize, dropboxModified;
		private ImageView dropboxThumb;
		private ImageButton attachImageButton;
		int position;
	}

	/**
	 * context must be a DropboxFileManagerActivity for the share button's click handler cast to
	 * succeed; dropboxAcessMode selects the CommonUtilities SHARE, BROWSE or PREVIEW branch in
	 * getView.
	 */
	public DropboxFileManagerSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to,
			                               DropboxAPI<?> dropboxApi, int dropboxAcessMode) {
		super(context, data, resource, from, to);
        mResults = data;
        mContext = context;
        mDropboxAPI = dropboxApi;
        mDropboxAccessMode = dropboxAcessMode;

		float scale = mContext.getResources().getDisplayMetrics().density;
        // Converts 50 density-independent units to pixels, adding 0.5 so truncation rounds to the
        // nearest pixel: at density 2.0 this is (int)100.5 = 100.
        mThumbSize = (int) (50 * scale + 0.5f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

        ViewHolder viewHolder = null;

		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// holder is stored as the tag; otherwise the holder saved earlier is reused.
		if (v == null) {

			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.dropbox_file_manager_row, null);

			viewHolder = new ViewHolder();
			viewHolder.dropboxFileName = (TextView) v.findViewById(R.id.dropboxFileName);
			viewHolder.dropboxThumb = (ImageView) v.findViewById(R.id.dropboxThumb);
			viewHolder.dropboxSize = (TextView) v.findViewById(R.id.dropboxSize);
			viewHolder.dropboxModified = (TextView) v.findViewById(R.id.dropboxModified);
			viewHolder.attachImageButton = (ImageButton) v.findViewById(R.id.attachImageButton);

			v.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder)v.getTag();
        }

        // Overwritten on each bind, since a recycled holder still carries the position of the row
        // it showed before.
        viewHolder.position = position;

        // Reset on every bind because a recycled view may still carry the blue background of a
        // parent row.
        v.setBackgroundResource(R.color.white);

        // row defaults: white background, light blue file name
        final String fileName = mResults.get(position).get("file_name");
		viewHolder.dropboxFileName.setText(fileName);
        viewHolder.dropboxFileName.setTextColor(mContext.getResources().getColor(R.color.blueLight));

		final String fileRev = mResults.get(position).get("rev");
		final String filePath = mResults.get(position).get("path");
		final String fileIcon = mResults.get(position).get("icon");
		final String thumbExists = mResults.get(position).get("thumb_exists");

		// Maps the Dropbox icon name to a drawable of the same name in this package; getIdentifier
		// returns 0 when no drawable has that name.
		final int dropboxThumbId = mContext.getResources().getIdentifier(fileIcon, "drawable", mContext.getPackageName());
		viewHolder.dropboxThumb.setImageResource(dropboxThumbId);

        // Only a literal "true" in "thumb_exists" starts a download, and a null value skips it.
        // The task receives the name joined to the revision, so "a.jpg" with rev "3f" gives
        // "a.jpg3f".
        if (thumbExists != null && thumbExists.equals("true") && !isScrolling) {
            final DropboxGetThumbSmall dropboxGetThumbSmall = new DropboxGetThumbSmall(mContext, mDropboxAPI, filePath, fileName + fileRev, viewHolder.dropboxThumb, mThumbSize, position, this, viewHolder);
            dropboxGetThumbSmall.execute();
        }

		final String fileSize = mResults.get(position).get("size");
		viewHolder.dropboxSize.setText(fileSize + ", ");

		final String fileBytes = mResults.get(position).get("bytes");

		final String modified = mResults.get(position).get("modified");
		viewHolder.dropboxModified.setText(modified);

        // Each row map must hold "is_dir": "parent" and "true" pick the branches below, and any
        // other value is treated as a file.
        final String isDir = mResults.get(position).get("is_dir");

        // Parent rows carry no size or date, so those views and the attach button are hidden, and
        // the row is drawn inverted with a blue background and white text.
        if (isDir.equals("parent")) {

        	//parent directory

            v.setBackgroundResource(R.color.blueLight);
            viewHolder.dropboxFileName.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.dropboxSize.setVisibility(View.INVISIBLE);
    		viewHolder.dropboxModified.setVisibility(View.INVISIBLE);

    		viewHolder.attachImageButton.setVisibility(View.INVISIBLE);

        } else if (isDir.equals("true")) {

        	// path is a directory

        	viewHolder.dropboxSize.setText("FOLDER, ");
            // Visibility is set back explicitly because the recycled view may have been a parent
            // row with these views hidden.
            viewHolder.dropboxSize.setVisibility(View.VISIBLE);
    		viewHolder.dropboxModified.setVisibility(View.VISIBLE);

        	switch (mDropboxAccessMode) {

        	case CommonUtilities.SHARE:

        		viewHolder.attachImageButton.setVisibility(View.VISIBLE);

        		// In share mode the listener is replaced on each bind and captures this row's
        		// final locals, so a recycled button reports the row it currently shows.
        		viewHolder.attachImageButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				final DropboxFileManagerActivity dropboxFileManagerActivity = (DropboxFileManagerActivity)mContext;
        		    	dropboxFileManagerActivity.askConfirmation(fileIcon, fileName, filePath, fileSize, fileBytes, thumbExists);
        			}
        		});

        		break;

        	case CommonUtilities.BROWSE:

        		// GONE rather than INVISIBLE gives up the button's space in browse and preview
        		// modes.
        		viewHolder.attachImageButton.setVisibility(View.GONE);

        		break;

        	case CommonUtilities.PREVIEW:

        		viewHolder.attachImageButton.setVisibility(View.GONE);

        		break;

        	}

        } else {

            // file

        	viewHolder.dropboxSize.setVisibility(View.VISIBLE);
    		viewHolder.dropboxModified.setVisibility(View.VISIBLE);


        	// Files get the same per-mode button handling as folders; only the size text differs,
        	// keeping the value from "size" instead of FOLDER.
        	switch (mDropboxAccessMode) {

        	case CommonUtilities.SHARE:

        		viewHolder.attachImageButton.setVisibility(View.VISIBLE);

        		viewHolder.attachImageButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				final DropboxFileManagerActivity dropboxFileManagerActivity = (DropboxFileManagerActivity)mContext;
        		    	dropboxFileManagerActivity.askConfirmation(fileIcon, fileName, filePath, fileSize, fileBytes, thumbExists);
        			}
        		});

        		break;

        	case CommonUtilities.BROWSE:

        		viewHolder.attachImageButton.setVisibility(View.GONE);

        		break;

        	case CommonUtilities.PREVIEW:

        		viewHolder.attachImageButton.setVisibility(View.GONE);

        		break;

        	}

        }

        return v;
	}
}
