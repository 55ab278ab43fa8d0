/*
 * Binds chat message rows from a cursor into one of four row layouts, chosen by whether the sender
 * is the local user and whether the row carries a file copy reference. newView inflates the layout
 * and caches its child views in a holder. bindView reads the row's columns, loads profile pictures
 * and file thumbnails through the shared image loader, sets status and download icons, and
 * attaches click listeners. Those listeners open dialogs that call back into the ChatActivity to
 * resend, delete, share, preview or copy content. The context that bindView receives is cast to
 * ChatActivity, so the adapter must be used from that activity.
 */
package com.allanix.allanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatCursorAdapter extends CursorAdapter {
	private static final String TAG = "ChatCursorAdapter";
	/**
	 * Parses the "date" column text, for example "2013-05-04 18:30:00", in the device's default
	 * locale; the instance is static and shared by every adapter.
	 */
	private static final DateFormat DATETIME_FORMAT_INPUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.getDefault());
	private static final DateFormat DATE_FORMAT_OUTPUT = DateFormat.getDateInstance(DateFormat.FULL,
			Locale.getDefault());
	/**
	 * Builds the row time label from a medium date and a short time in the default locale, so the
	 * exact text varies by device language.
	 */
	private static final DateFormat DATETIME_FORMAT_OUTPUT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.SHORT, Locale.getDefault());

	private Context mContext;
	private LayoutInflater mInflater;

	private String mMyId, mMyFbUserId;
	/**
	 * Profile picture edge in pixels, 50 dp scaled by screen density; at density 2.0 this is 100,
	 * used both in the picture URL and as the circle drawable size.
	 */
	private final int mPictureSize;
	private final float mDensity;
	
	Tracker mTracker;
	/**
	 * Value sent with every analytics event from this adapter.
	 */
	Long mEventOpt = (long) 0;	

	/**
	 * Caches a row's child views so bindView avoids repeated lookups; which fields are set depends
	 * on the layout: thumb and size only on content rows, alertButton and status only on the
	 * user's own rows, downloadButton only on received content rows.
	 */
	private static class ViewHolder {
		private View connectorTop;
		private ImageView userPicture;
		private View connectorBottom;
		private LinearLayout balloon;
		private ImageButton alertButton;
		private ImageView thumb;
		private TextView body;
		private TextView size;
		private TextView time;
		private ImageView status;
		private ImageButton downloadButton;

		public ViewHolder() {
		}
	}

	/**
	 * Flags 0 means CursorAdapter neither auto-requeries nor registers a content observer; myId is
	 * compared with each row's from_user_id, and myFbUserId builds the user's own picture URL.
	 */
	public ChatCursorAdapter(Context context, Cursor c, String myId, String myFbUserId) {
		super(context, c, 0);

		this.mMyId = myId;
		this.mMyFbUserId = myFbUserId;
		this.mContext = context;

		mInflater = LayoutInflater.from(context);

		mDensity = mContext.getResources().getDisplayMetrics().density;
		mPictureSize = (int) (50 * mDensity);
		
        // Establish Google Analytics Tracking		
		EasyTracker.getInstance().setContext(context);
        mTracker = EasyTracker.getTracker();
	}

	/**
	 * Maps a row to its layout: 0 own file, 1 own text, 2 received file, 3 received text;
	 * from_user_id must not be null because equals is called on it.
	 */
	private int getItemViewType(Cursor cursor) {
		String fromUserId = cursor.getString(cursor.getColumnIndex("from_user_id"));
		String fileCopyRef = cursor.getString(cursor.getColumnIndex("file_copy_ref"));

		if (fromUserId.equals(mMyId)) {
			if (fileCopyRef != null)
				return 0;
			else
				return 1;
		} else {
			if (fileCopyRef != null)
				return 2;
			else
				return 3;
		}
	}

	/**
	 * CursorAdapter.getItem moves the cursor to the position and returns it, so the overload reads
	 * that row.
	 */
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	/**
	 * Must equal the number of distinct values from getItemViewType, so ListView only recycles a
	 * row into bindView with a view of the same layout and the holder fields that branch needs.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Uses the same sender and file test as getItemViewType; the two must stay in step or bindView
	 * would touch holder fields that were never looked up for that layout.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		View view;

		String fromUserId = cursor.getString(cursor.getColumnIndex("from_user_id"));
		String fileCopyRef = cursor.getString(cursor.getColumnIndex("file_copy_ref"));

		if (fromUserId.equals(mMyId)) {
			if (fileCopyRef != null) {
				view = mInflater.inflate(R.layout.message_me_content_row, parent, false);
				viewHolder.connectorTop = (View) view.findViewById(R.id.connectorTop);
				viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
				viewHolder.connectorBottom = (View) view.findViewById(R.id.connectorBottom);
				viewHolder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
				viewHolder.alertButton = (ImageButton) view.findViewById(R.id.alertButton);
				viewHolder.thumb = (ImageView) view.findViewById(R.id.thumb);
				viewHolder.body = (TextView) view.findViewById(R.id.body);
				viewHolder.size = (TextView) view.findViewById(R.id.size);
				viewHolder.time = (TextView) view.findViewById(R.id.time);
				viewHolder.status = (ImageView) view.findViewById(R.id.status);
			} else {
				view = mInflater.inflate(R.layout.message_me_text_row, parent, false);
				viewHolder.connectorTop = (View) view.findViewById(R.id.connectorTop);
				viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
				viewHolder.connectorBottom = (View) view.findViewById(R.id.connectorBottom);
				viewHolder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
				viewHolder.alertButton = (ImageButton) view.findViewById(R.id.alertButton);
				viewHolder.body = (TextView) view.findViewById(R.id.body);
				viewHolder.time = (TextView) view.findViewById(R.id.time);
				viewHolder.status = (ImageView) view.findViewById(R.id.status);
			}
		} else {
			if (fileCopyRef != null) {
				view = mInflater.inflate(R.layout.message_other_content_row, parent, false);
				viewHolder.connectorTop = (View) view.findViewById(R.id.connectorTop);
				viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
				viewHolder.connectorBottom = (View) view.findViewById(R.id.connectorBottom);
				viewHolder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
				viewHolder.thumb = (ImageView) view.findViewById(R.id.thumb);
				viewHolder.body = (TextView) view.findViewById(R.id.body);
				viewHolder.size = (TextView) view.findViewById(R.id.size);
				viewHolder.time = (TextView) view.findViewById(R.id.time);
				viewHolder.downloadButton = (ImageButton) view.findViewById(R.id.downloadButton);
			} else {
				view = mInflater.inflate(R.layout.message_other_text_row, parent, false);
				viewHolder.connectorTop = (View) view.findViewById(R.id.connectorTop);
				viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
				viewHolder.connectorBottom = (View) view.findViewById(R.id.connectorBottom);
				viewHolder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
				viewHolder.body = (TextView) view.findViewById(R.id.body);
				viewHolder.time = (TextView) view.findViewById(R.id.time);
			}
		}
		// The holder travels with the view as its tag, and bindView reads it back from there.
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		final ChatActivity chatActivity = (ChatActivity) context;

		final String messageId = cursor.getString(cursor.getColumnIndex("_id"));
		cursor.getString(cursor.getColumnIndex("author"));
		String fromUserId = cursor.getString(cursor.getColumnIndex("from_user_id"));
		String fromFbUserId = cursor.getString(cursor.getColumnIndex("fb_id"));
		final String toUserId = cursor.getString(cursor.getColumnIndex("to_user_id"));
		final String body = cursor.getString(cursor.getColumnIndex("body"));
		final String fileIcon = cursor.getString(cursor.getColumnIndex("file_icon"));
		final String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
		final String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
		final String fileCopyRef = cursor.getString(cursor.getColumnIndex("file_copy_ref"));
		final String fileLink = cursor.getString(cursor.getColumnIndex("file_link"));
		final String fileThumbUrl = cursor.getString(cursor.getColumnIndex("file_thumbnail_url"));
		final int fileDownloaded = cursor.getInt(cursor.getColumnIndex("file_downloaded"));
		
		// The body is turned into styled text by the activity once here and shared by both sender
		// branches; the raw body is still kept for resend, preview and share calls.
		final Spanned bodySpanned = chatActivity.fromStringToSpanned(body);
		
		// Defaults to "read" when the status column is unavailable
		int status = CommonUtilities.MSG_READ;
		// Any exception while reading the column leaves the default value in place.
		try {
			status = cursor.getInt(cursor.getColumnIndex("status"));
		} catch (Exception e) {
		}

		// Own messages: the user's picture, a delivery status icon and a menu without the save
		// action.
		if (fromUserId.equals(mMyId)) {
			// Width and height in the URL both use mPictureSize, for example 100 and 100; on
			// success the bitmap is wrapped in a CircleDrawable, and on failure or cancel the view
			// is left as it was.
			ImageLoader.getInstance().displayImage(
					"http://graph.facebook.com/" + mMyFbUserId + "/picture?width=" + mPictureSize + "&height="
							+ mPictureSize, viewHolder.userPicture, null, new ImageLoadingListener() {
						public void onLoadingStarted(String imageUri, View view) {
						}

						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								ImageView imageView = (ImageView) view;
								CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
								imageView.setImageDrawable(circleDrawable);
							}
						}

						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

			viewHolder.body.setText(bodySpanned);

			int resourceId;

			// 0 = pending, 1 = unread, 2 = read, 3 = error
			switch (status) {
			case CommonUtilities.MSG_PENDING:
				resourceId = context.getResources().getIdentifier("ic_msg_pending", "drawable",
						context.getPackageName());
				// Rows are recycled, so each non-error status hides the alert button explicitly;
				// otherwise a button shown for an earlier error row would stay visible.
				viewHolder.alertButton.setVisibility(ImageButton.GONE);
				break;
			case CommonUtilities.MSG_UNREAD:
				resourceId = context.getResources().getIdentifier("ic_msg_unread", "drawable",
						context.getPackageName());
				viewHolder.alertButton.setVisibility(ImageButton.GONE);
				break;
			case CommonUtilities.MSG_READ:
				resourceId = context.getResources().getIdentifier("ic_msg_read", "drawable", context.getPackageName());
				viewHolder.alertButton.setVisibility(ImageButton.GONE);
				break;
			case CommonUtilities.MSG_ERROR:
				resourceId = context.getResources().getIdentifier("ic_msg_error", "drawable", context.getPackageName());
				viewHolder.alertButton.setVisibility(ImageButton.VISIBLE);
				// The retry dialog resends with the fields captured from this bind and passes
				// messageId last, with "0" as the fifth argument.
				viewHolder.alertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View viewButton) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

						alertDialogBuilder.setTitle(mContext.getString(R.string.attention));
						alertDialogBuilder.setMessage(mContext.getString(R.string.alert_message));
						alertDialogBuilder.setPositiveButton(mContext.getString(R.string.try_again),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										chatActivity
												.sendMessage(toUserId, body, filePath, fileSize, "0", fileCopyRef,
														fileLink, fileIcon, fileThumbUrl, messageId);
									}
								});

						alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					}
				});
				break;
			// An unknown status value falls back to the pending icon.
			default:
				resourceId = context.getResources().getIdentifier("ic_msg_pending", "drawable",
						context.getPackageName());
				break;
			}

			viewHolder.status.setImageResource(resourceId);

			if (fileCopyRef != null) {
				// A size text starting with "0 " is treated as a folder, so "0 bytes" shows FOLDER
				// while "12 KB" is shown as it is; fileSize must be non-null whenever
				// file_copy_ref is set.
				if (fileSize.startsWith("0 ")) {
					viewHolder.size.setText("FOLDER");
				} else {
					viewHolder.size.setText(cursor.getString(cursor.getColumnIndex("file_size")));
				}

				// The drawable name is file_icon plus "_square", so an icon "pdf" looks up
				// "pdf_square"; getIdentifier returns 0 when no drawable has that name.
				final int thumbId = context.getResources().getIdentifier(fileIcon + "_square", "drawable",
						context.getPackageName());
				// Without a thumbnail URL the static icon is shown; with one, the loader fetches
				// it and falls back to the icon only when loading fails.
				if (fileThumbUrl == null) {
					viewHolder.thumb.setImageResource(thumbId);
				} else {
					ImageLoader.getInstance().displayImage(fileThumbUrl, viewHolder.thumb, null,
							new ImageLoadingListener() {
								public void onLoadingStarted(String imageUri, View view) {
								}

								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										ImageView imageView = (ImageView) view;
										imageView.setImageResource(thumbId);
								}

								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if (loadedImage != null) {
											ImageView imageView = (ImageView) view;
											imageView.setImageBitmap(loadedImage);
										}
								}

								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}

				// An empty file link opens no dialog at all; the own content menu's item index
				// maps to preview, delete and share in that order.
				viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View innerView) {
						if (!fileLink.equals("")) {
							CharSequence[] items = { mContext.getString(R.string.open_preview), 
									mContext.getString(R.string.delete), mContext.getString(R.string.share_on_facebook) };

							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(mContext.getString(R.string.choose_action));
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// Do something with the selection
									switch (item) {
									case 0:
										// Folders open the file manager activity in preview mode
										// with the path prefixed by "/", so "Photos" becomes
										// "/Photos"; single files run a DropboxPreview task
										// instead.
										if (fileSize.startsWith("0 ")) {
											Intent intentDropboxFileManagerActivity = new Intent(mContext, DropboxFileManagerActivity.class);
											Bundle bundle = new Bundle();
											bundle.putInt("dropboxAccessMode", CommonUtilities.PREVIEW);
									        bundle.putString("rootPath", "/" + filePath);		
									        bundle.putString("file_link", fileLink);
									        intentDropboxFileManagerActivity.putExtras(bundle);
									    	mContext.startActivity(intentDropboxFileManagerActivity);				        
										} else {
										    DropboxPreview dropboxPreview = new DropboxPreview(mContext, fileIcon, body, fileThumbUrl, fileLink);
											dropboxPreview.execute();
										}
										break;
									case 1:
										chatActivity.deleteMessage(messageId);										
										break;
									case 2:
										chatActivity.shareOnFacebook(body, fileSize, fileLink, fileThumbUrl);
										break;
									default:
										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
			} else {
				// Text messages offer only a single delete item.
				viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View innerView) {
						CharSequence[] items = { mContext.getString(R.string.delete) };

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(mContext.getString(R.string.choose_action));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Do something with the selection
								switch (item) {
								case 0:									
									chatActivity.deleteMessage(messageId);
									break;
								default:
									break;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		} else {
			// When the sender has no fb_id, no picture request is made and the placeholder shows.
			if (fromFbUserId != null && !fromFbUserId.equals("")) {
				ImageLoader.getInstance().displayImage(
						"http://graph.facebook.com/" + fromFbUserId + "/picture?width=" + mPictureSize + "&height="
								+ mPictureSize, viewHolder.userPicture, null, new ImageLoadingListener() {
							public void onLoadingStarted(String imageUri, View view) {
							}

							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									ImageView imageView = (ImageView) view;
									CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
									imageView.setImageDrawable(circleDrawable);
								}
							}

							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
			} else {
				// Cancelling is needed because a recycled view may still have a pending load for
				// an earlier sender, which would otherwise overwrite the placeholder when it
				// finishes.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.userPicture);
				viewHolder.userPicture.setImageResource(R.drawable.ic_people_placeholder);
			}

			viewHolder.body.setText(bodySpanned);

			if (fileCopyRef != null) {
				if (fileSize.startsWith("0 ")) {
					viewHolder.size.setText("FOLDER");
				} else {
					viewHolder.size.setText(cursor.getString(cursor.getColumnIndex("file_size")));
				}

				final int thumbId = context.getResources().getIdentifier(fileIcon + "_square", "drawable",
						context.getPackageName());
				if (fileThumbUrl == null) {
    				viewHolder.thumb.setImageResource(thumbId);
    			} else {
    				// Unlike the own-message branch, a completed load with a null bitmap also
    				// falls back to the static icon.
    				ImageLoader.getInstance().displayImage(fileThumbUrl, viewHolder.thumb, null, new ImageLoadingListener() {
                        public void onLoadingStarted(String imageUri, View view) {
                        }
                        public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
                				final ImageView imageView = (ImageView) view;
                				imageView.setImageResource(thumbId);
                        }
                        public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {  
                				final ImageView imageView = (ImageView) view;

				                if(loadedImage != null) {
				                	imageView.setImageBitmap(loadedImage);
				                }else{
									imageView.setImageResource(thumbId);	
				                }      				    
                        }
                        public void onLoadingCancelled (String imageUri, View view) {
                        }
                    });
    			}
				
				viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View innerView) {
						// The received menu adds "save" at index 1, so delete and share move to
						// indices 2 and 3 compared with the own-message menu.
						if (!fileLink.equals("")) {
							CharSequence[] items = { mContext.getString(R.string.open_preview), 
									mContext.getString(R.string.save_on_dropbox),
									mContext.getString(R.string.delete),
									mContext.getString(R.string.share_on_facebook) };

							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(mContext.getString(R.string.choose_action));
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// Do something with the selection
									switch (item) {
									case 0:
										if (fileSize.startsWith("0 ")) {
											// A folder that has not been downloaded is shown
											// through the activity's web preview of the link; once
											// downloaded, it opens in the file manager.
											if (fileDownloaded == 0) {
												chatActivity.webPreview(fileLink);
											} else {
												Intent intentDropboxFileManagerActivity = new Intent(mContext, DropboxFileManagerActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("dropboxAccessMode", CommonUtilities.PREVIEW);
										        bundle.putString("rootPath", "/" + filePath);
										        bundle.putString("file_link", fileLink);
										        intentDropboxFileManagerActivity.putExtras(bundle);
										    	mContext.startActivity(intentDropboxFileManagerActivity);
											}
										} else {
											DropboxPreview dropboxPreview = new DropboxPreview(mContext, fileIcon, body, fileThumbUrl, fileLink);
											dropboxPreview.execute();
										}

										Log.d(TAG, "Receive - View_Receive - Receive_Dropbox");
										mTracker.sendEvent("Receive", "View_Receive", "Receive_Dropbox",
												mEventOpt);										
										
										break;
									case 1:

                                        // The download button is passed so the activity can act on
                                        // it; the same call is made from the button's own listener
                                        // below.
                                        chatActivity.copyContent(messageId, fileCopyRef, body, viewHolder.downloadButton);

										Log.d(TAG, "Receive - Download_Receive - Receive_Dropbox");
										mTracker.sendEvent("Receive", "Download_Receive", "Receive_Dropbox",
												mEventOpt);
										break;
									case 2:
										chatActivity.deleteMessage(messageId);
										
										break;
									case 3:
										chatActivity.shareOnFacebook(body, fileSize, fileLink, fileThumbUrl);
										break;
									default:
										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});

				int shapeId;
				int resourceId;
				
				// A downloaded file (value 1) gets the gray, completed look and no click
				// listener. Any other value gets the blue download button, which starts the same
				// copy as menu item 1.
				if (fileDownloaded == 1) {
					shapeId = context.getResources().getIdentifier("rounded_gray", "drawable", context.getPackageName());
					resourceId = context.getResources().getIdentifier("ic_download_complete", "drawable",
							context.getPackageName());
					// Clearing the listener matters because a recycled view may still carry the
					// copy listener set while binding an earlier row that was not downloaded.
					viewHolder.downloadButton.setOnClickListener(null);
				} else {
					shapeId = context.getResources().getIdentifier("btn_rounded_blue_light", "drawable", context.getPackageName());
					resourceId = context.getResources().getIdentifier("ic_download", "drawable", context.getPackageName());
					viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View innerView) {
							chatActivity.copyContent(messageId, fileCopyRef, body, viewHolder.downloadButton);

							Log.d(TAG, "Receive - Download_Receive - Receive_Dropbox");
							mTracker.sendEvent("Receive", "Download_Receive", "Receive_Dropbox",
									mEventOpt);							

						}
					});
				}

				// Background and icon are set after the branch so both states always overwrite
				// whatever a recycled view showed before.
				viewHolder.downloadButton.setBackgroundResource(shapeId);
				viewHolder.downloadButton.setImageResource(resourceId);


			} else {
				// Received text messages offer only a single delete item, as for own text
				// messages.
				viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View innerView) {
						CharSequence[] items = { mContext.getString(R.string.delete) };

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(mContext.getString(R.string.choose_action));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Do something with the selection
								switch (item) {
								case 0:									
									chatActivity.deleteMessage(messageId);
									break;
								default:
									break;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}

		// If parsing fails, the stack trace is printed and lastDate keeps the current time from
		// new Date(), so the label shows now.
		String lastDateDateString = cursor.getString(cursor.getColumnIndex("date"));
		Date lastDate = new Date();
		try {
			lastDate = DATETIME_FORMAT_INPUT.parse(lastDateDateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Connectors draw a line between consecutive rows' pictures; with 3 rows, position 0 hides
		// the top, position 1 shows both, and position 2 hides the bottom. A single row hides the
		// top and removes the bottom with GONE.
		if (cursor.getPosition() > 0) {
			viewHolder.connectorTop.setVisibility(View.VISIBLE);
			if (cursor.getPosition() == (cursor.getCount() - 1)) {
				viewHolder.connectorBottom.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.connectorBottom.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.connectorTop.setVisibility(View.INVISIBLE);

			if (cursor.getCount() > 1) {
				viewHolder.connectorBottom.setVisibility(View.VISIBLE);
			} else {
				viewHolder.connectorBottom.setVisibility(View.GONE);
			}
		}

		// The time label always comes from lastDate, whether parsed or defaulted.
		viewHolder.time.setText(DATETIME_FORMAT_OUTPUT.format(lastDate));

	}
}
