package com.allanix.allanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One cell per emoticon file name; the image is read from assets/emoticons/<name>. A click hands
 * the file name, not a position, to the listener.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	private static final String TAG = "EmoticonsGridAdapter";

	/**
	 * Receives the asset file name of the clicked emoticon, e.g. "smile.png".
	 */
	public interface KeyClickListener {
		public void keyClickedIndex(String fileName);
	}

	private Context mContext;
	private ArrayList<String> mEmoticons;
	private KeyClickListener mListener;
	private final int mEmoticonsSize;

	/**
	 * The context may be the application context, so the listener is passed separately instead of
	 * being cast from it. The int argument is not used; the only caller passes 0.
	 */
	public EmoticonsGridAdapter(Context context, ArrayList<String> emoticons, int page, KeyClickListener listener) {
		mContext = context;
		mEmoticons = emoticons;
		mListener = listener;
		// Same 32 dp size as the emoticons inserted into the chat text.
		mEmoticonsSize = (int) (32 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return mEmoticons.size();
	}

	@Override
	public String getItem(int position) {
		return mEmoticons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.emoticon_item, parent, false);
		}
		final String name = mEmoticons.get(position);
		ImageView image = (ImageView) view.findViewById(R.id.emoticon);
		image.setImageBitmap(getImage(name));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.keyClickedIndex(name);
				}
			}
		});
		return view;
	}

	/**
	 * Loads emoticons/<name> from the assets scaled to an mEmoticonsSize square, or null when it
	 * cannot be read.
	 */
	private Bitmap getImage(String name) {
		InputStream in = null;
		try {
			in = mContext.getAssets().open("emoticons/" + name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			return Bitmap.createScaledBitmap(bitmap, mEmoticonsSize, mEmoticonsSize, true);
		} catch (IOException e) {
			Log.d(TAG, "Cannot open emoticons/" + name);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
