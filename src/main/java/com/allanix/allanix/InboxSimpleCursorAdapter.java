/*
 * Binds each conversation row. The base adapter fills in the username and unread count. bindView
 * then adds a circular Facebook profile picture, a badge for the chat kind, and the last message
 * with emoticon codes turned into inline images. It also shows a time or date for the last message
 * and colors that mark unread conversations. fromStringToSpanned escapes the body and swaps
 * emoticon codes for img tags. It then parses the tags as HTML and replaces each image span with a
 * bitmap that getImage loads from assets and scales to the emoticon size.
 */
package com.allanix.allanix;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InboxSimpleCursorAdapter extends SimpleCursorAdapter {
	
	private static final String TAG = InboxSimpleCursorAdapter.class.getSimpleName();
	
	/**
	 * Parses the stored last_date text in the yyyy-MM-dd HH:mm:ss shape, while the two output
	 * formats use the device's short date and time styles. These instances are static and shared,
	 * and DateFormat is not thread safe, so only the thread that binds rows may use them.
	 */
	private static final DateFormat DATETIME_FORMAT_INPUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static final DateFormat DATE_FORMAT_OUTPUT = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    private static final DateFormat TIME_FORMAT_OUTPUT = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	    
	/**
	 * Field initializers run after the superclass constructor, so mContext is already set here.
	 * Sizes are in pixels: at density 2.0 the picture is 100 px and each emoticon is 32 px square.
	 */
	private final float mDensity = mContext.getResources().getDisplayMetrics().density;
	private final int mPictureSize = (int) (50 * mDensity);
	
	private int mEmoticonsSize = (int) (16 * mDensity);
	
	/**
	 * Every failure path shows the same placeholder. resetViewBeforeLoading clears a recycled
	 * row's old picture before the new load starts.
	 */
	DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_people_placeholder)
        .showImageForEmptyUri(R.drawable.ic_people_placeholder)
        .showImageOnFail(R.drawable.ic_people_placeholder)
        .resetViewBeforeLoading(true)
        .cacheOnDisc(true)
        .build();

	public InboxSimpleCursorAdapter(Context context, Cursor c) {
		// Maps fb_name to R.id.username and unread to R.id.unreadMessages, so super.bindView sets
		// those two texts. Flag 0 registers no content observer.
		super(context, R.layout.inbox_row, c, new String[] {"fb_name", 
																"unread"}, 
														new int[] {R.id.username, R.id.unreadMessages}, 
														0);
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) { 
		// super.bindView fills the two mapped views first, and the code below then decorates the
		// row. Every column read expects the column to exist, because getColumnIndex returns -1
		// when it does not.
		super.bindView(view, context, cursor);
		
		final String fbUserId = cursor.getString(cursor.getColumnIndex("fb_id"));
		cursor.getString(cursor.getColumnIndex("fb_name"));
		final String lastMessageDateDateString = cursor.getString(cursor.getColumnIndex("last_date"));
		final String lastMessageBodyString = cursor.getString(cursor.getColumnIndex("last_message"));
		final int unread = cursor.getInt(cursor.getColumnIndex("unread"));
		final int chatOn = cursor.getInt(cursor.getColumnIndex("chat_on"));
		
		// Converts String to Spanned so it can insert images
		Spanned bodySpanned = fromStringToSpanned(lastMessageBodyString);
		
		// Displays user avatar from Facebook
		ImageView userPicture = (ImageView) view.findViewById(R.id.userPicture);
		// An empty fb_id skips the network load, and a null fb_id throws here.
		if (!fbUserId.equals("")) {
			// Requests a square picture of mPictureSize pixels from the Graph API. Once it loads,
			// the bitmap is replaced by a CircleDrawable of the same size.
			ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + fbUserId + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, userPicture, this.mDisplayImageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Draws the image into a circle shape
					if (loadedImage != null) {
						ImageView imageView = (ImageView) view;
						CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
						imageView.setImageDrawable(circleDrawable);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}
		
		// Displays what kind of chat you have with the user
		TextView username = (TextView) view.findViewById(R.id.username);
		ImageView userBadge = (ImageView) view.findViewById(R.id.userBadge);
		// chat_on 0 shows the AllaNix badge; any other value shows the Facebook badge.
		if (chatOn == CommonUtilities.ALLANIX) {
			userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_allanix_badge));
		} else {
			userBadge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_facebook_badge));
		}
		TextView lastMessageBody = (TextView) view.findViewById(R.id.lastMessageBody);
		lastMessageBody.setText(bodySpanned);
		
		// Displays the date of last message checking if the message has been sent today
		TextView lastMessageDate = (TextView) view.findViewById(R.id.lastMessageDate);
		// An empty last_date clears the text, which is needed because the row view may be
		// recycled.
		if(!lastMessageDateDateString.equals("")) {
			Date lastDate = new Date();
			try {
				// If parsing fails, lastDate keeps the current time, so the row shows the current
				// time.
				lastDate = DATETIME_FORMAT_INPUT.parse(lastMessageDateDateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date today = new Date();
			Calendar calendar = Calendar.getInstance();
			today = calendar.getTime();
		  	// Same day is judged by comparing both dates as short-date strings. A message from
		  	// earlier today shows its short time, and one from an earlier day shows its short
		  	// date.
		  	if (DATE_FORMAT_OUTPUT.format(lastDate).equals(DATE_FORMAT_OUTPUT.format(today))) {
		  		lastMessageDate.setText(TIME_FORMAT_OUTPUT.format(lastDate));
		  	} else {
		  		lastMessageDate.setText(DATE_FORMAT_OUTPUT.format(lastDate));
		  	}
	    } else {
	    	lastMessageDate.setText("");
	    }
		
		// Shows how many unread conversations you have
		TextView unreadMessages = (TextView) view.findViewById(R.id.unreadMessages);
		// Both branches set the background, all three text colors and the counter visibility,
		// because a recycled row keeps whatever the previous binding left.
		if (unread > 0) {
			view.setBackgroundResource(R.color.blueLight);
			username.setTextColor(mContext.getResources().getColor(R.color.white));
			lastMessageBody.setTextColor(mContext.getResources().getColor(R.color.white));
			lastMessageDate.setTextColor(mContext.getResources().getColor(R.color.white));
			unreadMessages.setVisibility(TextView.VISIBLE);
		} else {
			view.setBackgroundResource(R.color.white);
			username.setTextColor(mContext.getResources().getColor(R.color.blueLight));
			lastMessageBody.setTextColor(mContext.getResources().getColor(R.color.blackLight));
			lastMessageDate.setTextColor(mContext.getResources().getColor(R.color.blackLight));
			unreadMessages.setVisibility(TextView.INVISIBLE);
		}
    }
	
	Spanned fromStringToSpanned(String text) {
		String[] emoticonsSet = null;
		String emoticon = "";
		String source = "";
		Spannable spannable;
		
		// The text is escaped, so only the emoticon img tags below are read as HTML
		text = TextUtils.htmlEncode(text);
		// Checks if there are emoticons to be substituted by images
		for (int k = 0; k < CommonUtilities.EMOTICONS_SETS.size(); k++) {
			emoticonsSet = CommonUtilities.EMOTICONS_SETS.get(k);
			for (int j = 0; j < emoticonsSet.length; j++) {
				emoticon = emoticonsSet[j];
				if (text.contains(emoticon)) {
					// The image name is the code without its first and last characters, so a code
					// such as :smile: would map to smile.png.
					source = emoticon.substring(1, emoticon.length() - 1) + ".png";
					// String.replace swaps every occurrence, so repeated emoticons each get their
					// own tag.
					text = text.replace(emoticon, "<img src ='" + source + "'/>");
				}
			}
		}
		
		// Replaces each image span with the scaled emoticon bitmap from the assets
        Spanned spanned = Html.fromHtml(text);
        final Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        for(Object o : spans) {
	        if(o instanceof ImageSpan) {
	            // Html.fromHtml returns a spannable result, so this cast lets new spans be set on
	            // it directly.
	            spannable = (Spannable)spanned;
	            final ImageSpan image = (ImageSpan) o;
	            int start = spanned.getSpanStart(o);
	            int end = spanned.getSpanEnd(o) ;
	            String fileName = image.getSource();
	            // Html.fromHtml was given no image getter, so its spans hold no real picture. The
	            // new span draws the asset bitmap over the same range.
	            ImageSpan imageSpanNew = new ImageSpan(mContext, getImage(fileName));
	            spannable.setSpan(imageSpanNew, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        }
	    }
        return spanned;
	}
	
	/**
	 * Opens emoticons/<path> from the app assets, decodes it, and closes the stream. It returns a
	 * filtered copy scaled to mEmoticonsSize square.
	 */
	private Bitmap getImage(String path) {
	    AssetManager mngr = mContext.getAssets();
	    InputStream in = null;
	    try {
	        in = mngr.open("emoticons/" + path);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    Bitmap temp = BitmapFactory.decodeStream(in, null, null);
	    try {
	        in.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return Bitmap.createScaledBitmap(temp, mEmoticonsSize, mEmoticonsSize, true);
	}
}
