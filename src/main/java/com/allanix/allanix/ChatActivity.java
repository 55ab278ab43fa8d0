/*
 * Runs one chat screen: it shows a conversation's messages from the app's content provider through
 * a cursor loader, sends text and Dropbox-backed files to the chat server, and shares files to
 * Facebook. Each send first inserts a pending message row and then posts the request through
 * JSONfunctions; the static sendMessageHandler later marks that row unread or failed from the
 * server's JSON reply. Emoticons move between image spans in the edit box and colon-wrapped codes
 * in the message body through fromSpannedToString and fromStringToSpanned. For local files,
 * sendFileFromDevice starts a Dropbox upload, and the upload and copy-ref completion methods lead
 * through getCopyRef to sendMessage. Dropbox login state is kept in its own preferences file and
 * settled in onResume.
 */
package com.allanix.allanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.allanix.widget.CircleDrawable;
import com.allanix.widget.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the loader callbacks for the message list and the contact's blocked flag, as the
 * emoticon grid's key listener, and as the listener that keeps the emoticon tab row and page pager
 * in step.
 */
public class ChatActivity extends SherlockFragmentActivity  implements LoaderManager.LoaderCallbacks<Cursor>, EmoticonsGridAdapter.KeyClickListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private static final String TAG = "ChatActivity";
	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the contact's
	 * blocked-flag query from the message list query.
	 */
	private static final int USERS_ID_LOADER_ID = 0;
	private static final int MESSAGES_LOADER_ID = 1;
	/**
	 * Compared with the notificationId extra in onCreate; when they match, GetInboxService is
	 * started there and stopped in onDestroy.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * Static so the static sendMessageHandler can reach a context. onCreate overwrites it with the
	 * newest instance, and the handler casts it to Activity to check isFinishing before showing
	 * dialogs.
	 */
	static Context mContext;
	
	/**
	 * Own user id and access token, read from ALLANIX_PREFS in onCreate; every inserted row uses
	 * the id as author and sender, and every request carries the token.
	 */
	private static String mMyId;
	private static String mAccessToken;
	/**
	 * Filters the message loader and tags every inserted row; refreshUser replaces it when the
	 * current contact gets a new id.
	 */
	private static String mConversationId;
	
	/**
	 * Contact's blocked flag, filled by the users loader and passed to UserInfoFragment; it stays
	 * 0 until that load finishes.
	 */
	private int mBlocked;
	
	private static EditText mEditText;
	private ToggleButton mBlockButton;
	private LinearLayout mHeaderLine;

	/**
	 * Set and cleared by mConnection while the service is bound, between onStart and onStop.
	 */
	private XMPPService mXMPPService;

	/**
	 * Launching intent extras. An empty FB_ID marks a group chat: it selects the group info
	 * fragment and the group message query. CHAT_ON chooses the request variant in sendMessage.
	 */
	private String TO_USER_ID;
	private String FB_ID;
	private String FB_NAME;
	private String mMyFbId;
	private int CHAT_ON;

	private ImageButton mEmoticonsButton;
	
	private DropboxAPI<AndroidAuthSession> mDropboxAPI;
	/**
	 * In-memory copy of the DB_LOGGED_IN preference, read in onCreate and written back through
	 * setLoggedIn.
	 */
	private boolean mDropboxLoggedIn;
	// Android widgets
	private ImageButton mUserPicture;
	
	/**
	 * Button of the message whose file is being copied; copyContent sets it, and
	 * onDropboxCopyContentCompleted and onResume restyle it.
	 */
	private ImageButton mDownloadButton;
	
	/**
	 * Arguments of a copy requested while logged out of Dropbox, kept so onResume can start the
	 * copy once authentication succeeds.
	 */
	private String mPendingCopyMessageId;
	private String mPendingCopyCopyRef;
	private String mPendingCopyPath;
	
	private InputMethodManager mInputMethodManager;
	/**
	 * Emoticon panel inflated from a ViewStub in onCreate; it is shown in place of the soft
	 * keyboard and sized to the keyboard's height.
	 */
	private View mEmoticonsFooter;
	private LinearLayout parentLayout; 
    /**
     * Last keyboard height above 100 px accepted by changeKeyboardHeight.
     */
    private int keyboardHeight; 
    private boolean isKeyBoardVisible;

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Set each time publishFeed asks for the publish permission again.
     */
    private boolean pendingPublishReauthorization = false;
    private UiLifecycleHelper uiHelper;
    
    private LinearLayout emoticonsCover;
    private Bitmap[] emoticons;
    private EmoticonsPagerAdapter2 mPagerAdapter;
	private TabHost mTabHost;
	
	/**
	 * Receives the outcome of each send request. The message data carries the local row id under
	 * "id", the key sendMessage puts in its custom params, and msg.obj is parsed as the JSON
	 * reply. A reply without an "error" key moves the row from pending to unread; anything else
	 * marks it as an error and, unless the current activity is finishing, shows an alert with a
	 * single OK button.
	 */
	static final Handler sendMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle mBundle = msg.getData();

		    String messageId = mBundle.getString("id");
		    
		    // Every branch below updates only the row whose _id matches the sent message.
		    String selection = "_id = ?";
			String[] selectionArgs = { messageId };
			ContentValues values = new ContentValues();
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				
				if (jsonObject.has("error")) {
					values.put("status", CommonUtilities.MSG_ERROR);
					mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, values, selection, selectionArgs);
					try {
						// Error code "200" gets its own text saying the recipient does not accept
						// incoming messages; every other code is reported as a server connection
						// failure. getString also accepts a numeric code and returns its text
						// form.
						if (jsonObject.getJSONObject("error").getString("code").equals("200")) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
							alertbox
								.setTitle(mContext.getString(R.string.attention))
								.setMessage(mContext.getString(R.string.user_does_not_accept_incoming_messages))
								.setCancelable(false)
								.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {}
							});
							
							final AlertDialog alert = alertbox.create();
							if (!((Activity) mContext).isFinishing())
								alert.show();
						} else {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
							alertbox
								.setTitle(mContext.getString(R.string.attention))
								.setMessage(mContext.getString(R.string.unable_to_connect_to_server))
								.setCancelable(false)
								.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {}
							});
							
							final AlertDialog alert = alertbox.create();
							if (!((Activity) mContext).isFinishing())
								alert.show();
						}
			        } catch (JSONException e) {
			        	values.put("status", CommonUtilities.MSG_ERROR);
						mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, values, selection, selectionArgs);
						AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
						alertbox
							.setTitle(mContext.getString(R.string.attention))
							.setMessage(mContext.getString(R.string.an_error_occurred))
							.setCancelable(false)
							.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {}
						});
						
						final AlertDialog alert = alertbox.create();
						if (!((Activity) mContext).isFinishing())
							alert.show();
			        	e.printStackTrace();
			        }
				} else {
					// A successful reply turns the pending row into an unread one and shows no
					// dialog.
					values.put("status", CommonUtilities.MSG_UNREAD);
					mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, values, selection, selectionArgs);
				}
			} catch (JSONException e) {
				values.put("status", CommonUtilities.MSG_ERROR);
				mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, values, selection, selectionArgs);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
				alertbox
					.setTitle(mContext.getString(R.string.attention))
					.setMessage(mContext.getString(R.string.an_error_occurred))
					.setCancelable(false)
					.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
				});
				
				final AlertDialog alert = alertbox.create();
				if (!((Activity) mContext).isFinishing())
					alert.show();
				e.printStackTrace();
			}
			
		}
		
	};

	private ListView mMessagesList;
	/**
	 * ChatCursorAdapter built in getMessagesList; the messages loader swaps its cursor in.
	 */
	private CursorAdapter mChatCursorAdapter;
	
	// Your Dropbox app's "app key" and "app secret"
    private static final String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String DB_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    // Desired access level. Choose between App folder and Full Dropbox.
    private static final Session.AccessType DB_ACCESS_TYPE = Session.AccessType.DROPBOX;
    /**
     * Root folder given to the Dropbox file browser when picking a file to share.
     */
    private static final String DROPBOX_ROOT_PATH = "/";
    /**
     * Folder that uploads and copies go to; copyContent builds paths such as
     * "/AllaNix/report.pdf".
     */
    private static final String DROPBOX_ALLANIX_PATH = "/AllaNix";
    /**
     * Preferences file holding the Dropbox token pair and the login flag; clearKeys empties all of
     * it.
     */
    private static final String DROPBOX_PREFS_NAME = "DROPBOX_PREFS";
    private static final String DB_ACCESS_KEY_NAME = "DB_ACCESS_KEY";
    private static final String DB_ACCESS_SECRET_NAME = "DB_ACCESS_SECRET";
    private static final String DB_LOGGED_IN = "DB_LOGGED_IN";
	
	/**
	 * Latest messages cursor delivered by the loader.
	 */
	private Cursor mChatCursor;
	/**
	 * True until the first onPause; after that onResume restarts the messages loader instead of
	 * initialising both loaders.
	 */
	private boolean mIsFirstTime = true;
	/**
	 * First visible row saved by deleteMessage so the list returns to that place after the reload.
	 */
	private int mPosition;
	/**
	 * Set by deleteMessage; makes the next messages load restore mPosition rather than jump to the
	 * last message, and is then cleared.
	 */
	private boolean mPendingDelete = false;
	/**
	 * True while a file copy waits on a Dropbox login; it keeps the share menu from opening after
	 * that login and lets onResume start the copy.
	 */
	private boolean mPendingCopy = false;
	
	/**
	 * Contact picture size in pixels, 30 dp scaled by density.
	 */
	private int mPictureSize;

	/**
	 * Emoticon image size in pixels, 32 dp scaled by density.
	 */
	private int mEmoticonsSize;
	
	//Service
	private Intent mGetInboxServiceIntent;
	
	//Binding 
	private ServiceConnection mConnection = new ServiceConnection() {

	    // Keeps the service instance from the binder; mBound tells onStop that unbinding is
	    // needed.
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	XMPPService.MyBinder b = (XMPPService.MyBinder) binder;
	        mXMPPService = b.getService();
            mBound = true;
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        mXMPPService = null;
            mBound = false;
	    }
	};

    /**
     * Guards unbindService in onStop so the connection is only unbound when it is bound.
     */
    boolean mBound = false;

	private int mNotificationId;

    private Bundle mSavedInstanceState;
    
    /**
     * Display density used to turn dp sizes into pixels, e.g. 1.5 gives 45 px for the picture and
     * 48 px for emoticons.
     */
    private float mDensity;
    
	/**
	 * Builds the screen, reads the chat target from the launching intent's extras and the own
	 * account from ALLANIX_PREFS, and wires every button. It expects extras to be present and
	 * fb_id to be non-null, since FB_ID.equals is called on it. The loaders start in onResume, not
	 * here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messages_list);

		// Reports the app install to Facebook under this application id.
		Settings.publishInstallAsync(this, getString(R.string.facebook_application_id));
		
		mView = findViewById(android.R.id.content);
		
    	mSavedInstanceState = savedInstanceState;

    	// Listens for contact id changes for the whole life of the activity; onDestroy unregisters
    	// the receiver.
    	IntentFilter filter = new IntentFilter(BROADCAST);
        registerReceiver(refreshUser, filter);
    	
		mDensity = getResources().getDisplayMetrics().density;

		// For density 2.0 this gives 60 px for the picture and 64 px for emoticons.
		mPictureSize = (int) (30 * mDensity);
		mEmoticonsSize = (int) (32 * mDensity);
		
        // Restores the camera file path and whether the emoticon panel was open before the
        // activity was recreated.
        if (savedInstanceState != null) {
			mCameraFileName = savedInstanceState.getString("mCameraFileName");
			mEmoticonsFooterIsShown = savedInstanceState.getBoolean("EmoticonsFooterIsShown");
		}
		
		// Must be set before any send, since sendMessage and the static handler reach the content
		// resolver through it.
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
        mNotificationId = extras.getInt("notificationId");
		mConversationId = extras.getString("conversation_id");
        TO_USER_ID = extras.getString("_id");
		FB_ID = extras.getString("fb_id");
		FB_NAME = extras.getString("fb_name");
        CHAT_ON = extras.getInt("chat_on");
        
        // Only a launch whose notificationId equals NOTIFICATION_ID starts the inbox service;
        // otherwise mGetInboxServiceIntent stays null and onDestroy stops nothing.
        if (mNotificationId == NOTIFICATION_ID) {
	        mGetInboxServiceIntent = new Intent(this, GetInboxService.class);
			startService(mGetInboxServiceIntent);
        }
        
        SharedPreferences settings = getSharedPreferences("ALLANIX_PREFS", Context.MODE_PRIVATE);
		mMyId= settings.getString("UID", null);
		mMyFbId= settings.getString("fb_id", null);
		mAccessToken = settings.getString("ACCESS_TOKEN", null);
		Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/din_light.ttf");

		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

		final ActionBar.LayoutParams  layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflator.inflate(R.layout.actionbar_custom_chat, null);
		
		mUserPicture = (ImageButton) customView.findViewById(R.id.userPicture);
		// Only one-to-one chats load a picture: a square of mPictureSize pixels from the Facebook
		// Graph picture endpoint, redrawn as a circle once loaded. Group chats keep the layout's
		// default image.
		if (!FB_ID.equals("")) {
			ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + FB_ID + "/picture?width=" + mPictureSize + "&height=" + mPictureSize, mUserPicture, null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						ImageView imageView = (ImageView)view;
						CircleDrawable circleDrawable = new CircleDrawable(loadedImage, mPictureSize);
						imageView.setImageDrawable(circleDrawable);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customView, layoutParams);

		// Closes the keyboard and emoticon panel, then slides in the contact's info, or the
		// group's info when FB_ID is empty. The picture stays disabled and the header line hidden
		// while the fragment is up; enableUserInfo and showHeaderLine undo that.
		mUserPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		        if(mEmoticonsFooter != null){
		            if(mEmoticonsFooter.isShown()){
		                mEmoticonsFooter.setVisibility(View.GONE);
		            }
		        }

				if (!FB_ID.equals("")) {
					Bundle args = new Bundle();
					args.putString("ACCESS_TOKEN", mAccessToken);
					args.putString("UID", mMyId);
					args.putString("_id", TO_USER_ID);
					args.putString("fb_id", FB_ID);
					args.putString("fb_name", FB_NAME);
					args.putInt("chat_on", CHAT_ON);
					// Only the user fragment gets the blocked flag, which is 0 until the users
					// loader has delivered.
					args.putInt("blocked", mBlocked);
			
					Fragment fragment = new UserInfoFragment();
					fragment.setArguments(args);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
					transaction.add(android.R.id.content, fragment).commit();
					disableUserInfo();
					hideHeaderLine();
				} else {
					Bundle args = new Bundle();
					args.putString("ACCESS_TOKEN", mAccessToken);
					args.putString("UID", mMyId);
					args.putString("_id", TO_USER_ID);
					args.putString("fb_id", FB_ID);
					args.putString("fb_name", FB_NAME);
					args.putInt("chat_on", CHAT_ON);
			
					Fragment fragment = new GroupChatInfoFragment();
					fragment.setArguments(args);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
					transaction.add(android.R.id.content, fragment).commit();
					disableUserInfo();
					hideHeaderLine();
				}
			}
		});
		
		ImageButton backButton = (ImageButton) customView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
        
		// Must run before the touch listener below is attached, since it assigns mMessagesList.
		getMessagesList();
        
        // A session built from stored tokens is already linked, which onResume reads as logged in.
        AndroidAuthSession session = buildSession();
		mDropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
		SharedPreferences dropboxPrefs = getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
		mDropboxLoggedIn = dropboxPrefs.getBoolean("DB_LOGGED_IN", false);

		mHeaderLine		= (LinearLayout) findViewById(R.id.headerLine);
		
		ImageButton attachmentButton = (ImageButton) findViewById(R.id.attachmentButton);
		// Closes the keyboard and emoticon panel. Without a Dropbox login it opens the login
		// screen, whose CHAT result then opens the share menu; when logged in it opens the share
		// menu at once.
		attachmentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		        if(mEmoticonsFooter != null){
		            if(mEmoticonsFooter.isShown()){
		                mEmoticonsFooter.setVisibility(View.GONE);
		            }
		        }

				if (!mDropboxLoggedIn) {
					Intent intent = new Intent(ChatActivity.this, DropboxLoginActivity.class);
					startActivityForResult(intent, CommonUtilities.CHAT);
				} else {
					ShareMenuFragment newFragment = new ShareMenuFragment();
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top, R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
					transaction.add(android.R.id.content, newFragment).commit();
				}
				
			}
		});

		ImageButton sendButton = (ImageButton) findViewById(R.id.sendButton);
		// Turns emoticon spans into text codes and sends only a non-empty body, e.g. "hi" followed
		// by a span from abc.png is sent as "hi:abc:". sendMessage clears the edit box afterwards.
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Spanned spanned = mEditText.getText();
				String body = fromSpannedToString(spanned);
				if (body.length() > 0) {
					sendMessage(TO_USER_ID, body, null, null, null, null, null, null, null, null);
		    		Log.d(TAG, "Send - Success_Send - Send_Message");
		    		mTracker.sendEvent("Send", "Success_Send", "Send_Message", mEventOpt);
				}
			}
		});

		mEditText = (EditText) findViewById(R.id.message_text);
		mEditText.setTypeface(typefaceLight);
		mEditText.setText("");
        
        // The click listeners above read this field only when clicked, after onCreate has assigned
        // it.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		parentLayout = (LinearLayout)findViewById(R.id.messagesListLayout); 
		
		// A touch on the list hides the emoticon panel, or the keyboard when there is no panel;
		// returning false leaves the touch to the list so it still scrolls.
		mMessagesList.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if(mEmoticonsFooter!=null) {
                    if(mEmoticonsFooter.isShown())
                        mEmoticonsFooter.setVisibility(View.GONE);
               } else {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
               }
                return false; 
            } 
        });

		mEmoticonsButton = (ImageButton) findViewById(R.id.emoticonsButton);
		// Toggles between the emoticon panel and the soft keyboard, swapping the button icon to
		// show which one the next tap brings up.
		mEmoticonsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        if(!mEmoticonsFooter.isShown()){
		            mEditText.requestFocus();

					mEmoticonsFooter.setVisibility(View.VISIBLE);

					mEmoticonsButton.setImageResource(R.drawable.keyboard);

		        }else{
		            mEmoticonsFooter.setVisibility(View.GONE);

					mEmoticonsButton.setImageResource(R.drawable.emoticons);

		            mEditText.requestFocus();
		            mInputMethodManager.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);
		        }
			}
		});
	
		// Inflates the panel once, sets up its pager and tabs and restores the saved tab. A panel
		// that was open before recreation is shown again with the soft keyboard kept hidden, and
		// the restore flag is reset.
		if(mEmoticonsFooter == null){
			
			mEmoticonsFooter = ((ViewStub) findViewById(R.id.tabstub)).inflate();

			intialiseViewPager();
			initialiseTabHost(savedInstanceState);
			if (savedInstanceState != null) {
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); 
			}
			if (mEmoticonsFooterIsShown) {
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
				mEmoticonsFooter.setVisibility(View.VISIBLE);
				mEmoticonsButton.setImageResource(R.drawable.keyboard);
				mEmoticonsFooterIsShown = false;
			} else {
				mEmoticonsFooter.setVisibility(View.GONE);
				mEmoticonsButton.setImageResource(R.drawable.emoticons);
			}
		}
             // Starts the panel at the dimension's height; changeKeyboardHeight ignores values of
             // 100 px or less.
             changeKeyboardHeight((int) getResources().getDimension(R.dimen.keyboard_height));

		enableFooterView();

        // Facebook session helper; onSaveInstanceState and onActivityResult also pass their calls
        // to it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Turns the edit box text into a sendable string. Each ImageSpan, taken in order of its start,
	 * yields a code made from its source name minus the last four characters, e.g. "abc.png"
	 * becomes ":abc:". Each code then replaces the next U+FFFC object character, which stands in
	 * for the span's image in the plain text, so codes land in text order. Text without image
	 * spans comes back unchanged.
	 */
	private String fromSpannedToString(Spanned spanned) {
		
		String convertedString = spanned.toString();
		ArrayList<String> emoticons = new ArrayList<String>();
		
		Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
		// Sorting by start keeps the codes in the same order as the object characters they
		// replace.
		Arrays.sort(spans, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
		for (Object span : spans) {
			if (span instanceof ImageSpan) {
				ImageSpan imageSpan = (ImageSpan) span;
				String fileName = imageSpan.getSource();
				// Relies on a four-character suffix such as ".png" on the source name.
				emoticons.add(":" + fileName.substring(0, fileName.length() - 4) + ":");
			}
		}
		
		for (int i = 0; i < emoticons.size(); i++) {
			convertedString = convertedString.replaceFirst("\uFFFC", emoticons.get(i));
		}
		return convertedString;
	}

	/**
	 * Reverse of fromSpannedToString: each code from every set in CommonUtilities.EMOTICONS_SETS
	 * becomes an img tag whose source is the code without its first and last character plus
	 * ".png", e.g. ":abc:" becomes abc.png. Html.fromHtml turns each tag into an ImageSpan, and
	 * each of these is then covered by a new span that draws the scaled asset from getImage over
	 * the same range.
	 */
	Spanned fromStringToSpanned(String convertedString) {
		
		// The text is escaped, so only the emoticon img tags below are read as HTML
		convertedString = TextUtils.htmlEncode(convertedString);
		for (int i = 0; i < CommonUtilities.EMOTICONS_SETS.size(); i++) {
			
			String[] emoticonsIndicesSet = CommonUtilities.EMOTICONS_SETS.get(i);
			
			for (int j=0; j<emoticonsIndicesSet.length; j++)
			{
				String emoticon = emoticonsIndicesSet[j];
				// Codes are matched against the escaped text, and replace swaps every occurrence
				// at once.
				if (convertedString.contains(emoticon)) {
					convertedString = convertedString.replace(emoticon, "<img src ='" + emoticon.substring(1, emoticon.length() - 1) + ".png'/>");
				}
			}
		}
		
		// No ImageGetter is passed, so these spans carry only the source name; the loop below
		// supplies the real images.
		Spanned spanned = Html.fromHtml(convertedString);
		Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
		for (Object span : spans) {
			if (span instanceof ImageSpan) {
				ImageSpan imageSpan = (ImageSpan) span;
				int start = spanned.getSpanStart(span);
				int end = spanned.getSpanEnd(span);
				String fileName = imageSpan.getSource();				
				// The cast relies on Html.fromHtml returning a Spannable; the new span is set over
				// the same range as the old one.
				ImageSpan imageSpanNew = new ImageSpan(this, getImage(fileName));
				((Spannable)spanned).setSpan(imageSpanNew, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return spanned;
	}
	
	/**
	 * Shows and hides the header line; an info fragment hides it while it is on screen.
	 */
	public void showHeaderLine() {
		mHeaderLine.setVisibility(View.VISIBLE);
	}
	
	public void hideHeaderLine() {
		mHeaderLine.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets up the adapter with no cursor; rows arrive when the messages loader delivers.
	 */
	public void getMessagesList() {
		mChatCursorAdapter = new ChatCursorAdapter(ChatActivity.this, null, mMyId, mMyFbId);
		mMessagesList = (ListView) findViewById(R.id.messagesList);
		mMessagesList.setAdapter(mChatCursorAdapter);
		mMessagesList.setSelection(mMessagesList.getCount()-1);
	}
	
	/**
	 * Deletes one message row through a URI carrying its id and the conversation id; the flag and
	 * the saved position make the following reload keep the scroll place.
	 */
	public void deleteMessage(String messageId) {
		mPendingDelete = true;
		mPosition = mMessagesList.getFirstVisiblePosition();
		Uri.Builder uriBuilder = Uri.parse(AllanixContentProvider.MESSAGES_CONTENT_URI + "/" + messageId).buildUpon();
		uriBuilder.appendQueryParameter("conversationId", mConversationId);
		Uri uri = uriBuilder.build();
		String selection = "_id = ?";
		String[] selectionArgs = { messageId };
		getContentResolver().delete(uri, selection, selectionArgs);
	}
	
	/**
	 * Inserts a pending message row, posts the same data to the server and resets the composer.
	 * The server's reply goes to sendMessageHandler, which updates the row through the id taken
	 * from the inserted URI. For a resend, oldMessageId names the failed row, which is deleted
	 * instead of clearing the edit box. The Facebook branch differs only in blanking to_user_id
	 * for prefixed ids and adding alternative_accounts.
	 */
	public void sendMessage(String toUserId, String body, String filePath, String fileSize, String fileBytes, String fileCopyRef, String fileLink, String fileIcon, String fileThumbUrl, String oldMessageId) {

		switch (CHAT_ON) {
		case CommonUtilities.ALLANIX:
		
			Uri uri;
			Uri uriInserted;		
			String id;
			
			ContentValues values = new ContentValues();
			values.put("author", mMyId);
			values.put("from_user_id", mMyId);
			values.put("to_user_id", toUserId);
			values.put("body", body);
			values.put("file_icon", fileIcon);
			values.put("file_path", filePath);
			values.put("file_size", fileSize);
			values.put("file_copy_ref", fileCopyRef);
			values.put("file_link", fileLink);
			values.put("file_thumbnail_url", fileThumbUrl);
			values.put("status", CommonUtilities.MSG_PENDING);
			values.put("conversation_id", mConversationId);
			
			Uri.Builder uriBuilder = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
			uriBuilder.appendQueryParameter("sender", "me");
			uri = uriBuilder.build();
			
			uriInserted = mContext.getContentResolver().insert(uri, values);
			// the last path segment of the returned URI is the new message id
			id = uriInserted.getLastPathSegment();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(11);
			params.add(new BasicNameValuePair("access_token", mAccessToken));
			params.add(new BasicNameValuePair("from_user_id", mMyId));
			params.add(new BasicNameValuePair("to_user_id", toUserId));
			params.add(new BasicNameValuePair("body", body));
			params.add(new BasicNameValuePair("file_icon", fileIcon));
			// The body doubles as the file name, since file sends pass the file name as body.
			params.add(new BasicNameValuePair("file_name", body));
			params.add(new BasicNameValuePair("file_size", fileSize));
			params.add(new BasicNameValuePair("file_bytes", fileBytes));
			params.add(new BasicNameValuePair("file_copy_ref", fileCopyRef));
			params.add(new BasicNameValuePair("file_link", fileLink));
			params.add(new BasicNameValuePair("file_thumbnail_url", fileThumbUrl));
			List<NameValuePair> customParams = new ArrayList<NameValuePair>(1); 
			// Same "id" key that sendMessageHandler reads from the message data to find the row.
			customParams.add(new BasicNameValuePair("id", id));
			
			JSONfunctions jsonFunctions = new JSONfunctions();
			jsonFunctions.execute("https://api.chatservice.example/send_message", params, customParams, sendMessageHandler);
			
			// A resend removes the failed original row; a new send clears the edit box instead.
			if (oldMessageId != null) {
				
				deleteMessage(oldMessageId);
			} else {
				mEditText.setText("");
			}
			break;
			
		case CommonUtilities.FACEBOOK:

			Uri uri1;
			Uri uriInserted1;		
			String id1;
			
			ContentValues values1 = new ContentValues();
			values1.put("author", mMyId);
			values1.put("from_user_id", mMyId);
			values1.put("to_user_id", toUserId);
			values1.put("body", body);
			values1.put("file_icon", fileIcon);
			values1.put("file_path", filePath);
			values1.put("file_size", fileSize);
			values1.put("file_copy_ref", fileCopyRef);
			values1.put("file_link", fileLink);
			values1.put("file_thumbnail_url", fileThumbUrl);
			values1.put("status", CommonUtilities.MSG_PENDING);
			values1.put("conversation_id", mConversationId);
			
			Uri.Builder uriBuilder1 = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
			uriBuilder1.appendQueryParameter("sender", "me");
			uri1 = uriBuilder1.build();
			
			uriInserted1 = mContext.getContentResolver().insert(uri1, values1);
			// the last path segment of the returned URI is the new message id
			id1 = uriInserted1.getLastPathSegment();

			String userId;

			// Contacts known only by an id with the "FACEBOOK_" prefix are sent with an empty
			// to_user_id and identified by alternative_accounts instead.
			if (toUserId.startsWith("FACEBOOK_")) {
				userId = "";
			} else {
				userId = toUserId;
			}
			
			List<NameValuePair> params1 = new ArrayList<NameValuePair>(12);
			params1.add(new BasicNameValuePair("access_token", mAccessToken));
			params1.add(new BasicNameValuePair("from_user_id", mMyId));
			params1.add(new BasicNameValuePair("to_user_id", userId));
			params1.add(new BasicNameValuePair("body", body));
			params1.add(new BasicNameValuePair("file_icon", fileIcon));
			params1.add(new BasicNameValuePair("file_name", body));
			params1.add(new BasicNameValuePair("file_size", fileSize));
			params1.add(new BasicNameValuePair("file_bytes", fileBytes));
			params1.add(new BasicNameValuePair("file_copy_ref", fileCopyRef));
			params1.add(new BasicNameValuePair("file_link", fileLink));
			params1.add(new BasicNameValuePair("file_thumbnail_url", fileThumbUrl));
			// Built by string joining, e.g. FB_ID 42 gives {"fb_id": "42"}.
			String alternativeAcounts = "{\"fb_id\": \"" + FB_ID + "\"}";
			params1.add(new BasicNameValuePair("alternative_accounts", alternativeAcounts));
			List<NameValuePair> customParams1 = new ArrayList<NameValuePair>(1); 
			customParams1.add(new BasicNameValuePair("id", id1));
			
			JSONfunctions jsonFunctions1 = new JSONfunctions();
			jsonFunctions1.execute("https://api.chatservice.example/send_message", params1, customParams1, sendMessageHandler);
			
			if (oldMessageId != null) {
				
				deleteMessage(oldMessageId);
			} else {
				mEditText.setText("");
			}
			break;
		}			
			

		// Plays after the switch, so it sounds on every call, including a CHAT_ON value that
		// matches neither case.
		SoundPlayer.play(mContext, R.raw.message_out);
	}
	
	/**
	 * Opens the link in whichever app handles ACTION_VIEW for it; with no such app, startActivity
	 * throws ActivityNotFoundException.
	 */
	void webPreview(String fileLink) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileLink));
		startActivity(browserIntent);
	}
	
	/**
	 * Resolves a share link by hand: it reads the link's Location header, appends "?dl=1", and
	 * reads the Location header of that URL, with redirect following turned off both times. Only
	 * icons ending in "sound" are then opened, with a MIME type guessed from the final URL's
	 * extension. Failures to build a URL or connect are only logged, and the connections run on
	 * the calling thread.
	 */
	void openPreview(String fileIcon, String fileLink) {
		
		URL url;
		
		try {
			url = new URL(fileLink);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			URL secondURL = new URL(conn.getHeaderField("Location") + "?dl=1");
			conn = (HttpURLConnection) secondURL.openConnection();
			conn.setInstanceFollowRedirects(false);
			URL finalURL = new URL(conn.getHeaderField("Location"));
			String newUrl = finalURL.toString();
			
			if (fileIcon.endsWith("sound")) {
				
				String url1 = newUrl;
				String extension = MimeTypeMap.getFileExtensionFromUrl(url1);
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url1), mimetype);
				startActivity(intent);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-enables the contact picture after an info fragment disabled it.
	 */
	void enableUserInfo() {
		mUserPicture.setEnabled(true);
	}
	
	void disableUserInfo() {
		
		mUserPicture.setEnabled(false);
	}
	
	/**
	 * Opens the Dropbox file browser in share mode at the root; a RESULT_OK under request code
	 * DROPBOX then sends the picked file's details as a message.
	 */
	void getFromDropbox() {
		
		Intent intent = new Intent(this, DropboxFileManagerActivity.class);
		Bundle args = new Bundle();
		args.putString("_id", TO_USER_ID);
		args.putString("fb_id", FB_ID);
		args.putString("fb_name", FB_NAME);
		args.putInt("dropboxAccessMode", CommonUtilities.SHARE);
		args.putString("rootPath", DROPBOX_ROOT_PATH);
		intent.putExtras(args);
		
		startActivityForResult(intent, CommonUtilities.DROPBOX);
	}
	
	/**
	 * Camera output file and its path; only the path is saved across recreation.
	 */
	private File mCameraFile;
	private String mCameraFileName;

	/*
	 * Gallery Capture
	 */
	public void getFromGallery() {

        /*
         * New Media Intent
         */
        Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in onActivityResult under GALLERY.
        startActivityForResult(intentGallery, CommonUtilities.GALLERY);
	}

	/*
	 * Camera Capture
	 */
	
	public void getFromCamera() {
        
        /*
         * Camera Intent
         */
        Intent intentCamera = new Intent();
        intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
     
        // Name the Image File
        Date currentTime = new Date();
        // The photo goes to a file in external storage named from the current time with the
        // pattern yyyy-MM-dd_HH-mm-ss plus ".jpg"; onActivityResult reads mCameraFile under
        // CAMERA.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String newPicFile = dateFormatter.format(currentTime) + ".jpg";
        mCameraFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + newPicFile);
        mCameraFileName = mCameraFile.toString();
        
        Uri outuri = Uri.fromFile(mCameraFile);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
        Log.i(TAG, "Importing New Picture: " + mCameraFileName);
        try {
        	// A device with no camera app gets a short toast instead of a crash.
        	startActivityForResult(intentCamera, CommonUtilities.CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(this, "There doesn't seem to be a camera", Toast.LENGTH_SHORT);
            toast.show();
        }	
	}
	
	/**
	 * Copies a shared file into the user's Dropbox folder, e.g. fileName report.pdf goes to
	 * "/AllaNix/report.pdf". When logged in it marks the button busy and starts the copy;
	 * otherwise it keeps the arguments, sets mPendingCopy and opens the login screen so that
	 * onResume can start the copy after authentication.
	 */
	public void copyContent(String messageId, String copyRef, String fileName, ImageButton downloadButton) {
		
		mDownloadButton = downloadButton;
		String path = DROPBOX_ALLANIX_PATH + "/" + fileName;
		
		if (mDropboxLoggedIn) {
			
			int drawableId = getResources().getIdentifier("rounded_black", "drawable", getPackageName());
			mDownloadButton.setBackgroundResource(drawableId);
			DropboxCopyContent dropboxCopy = new DropboxCopyContent(this, mDropboxAPI, messageId, copyRef, path);
			dropboxCopy.execute();
		
		} else {

			mPendingCopy = true;
			mPendingCopyMessageId = messageId;
			mPendingCopyCopyRef = copyRef;
			mPendingCopyPath = path;
			
			Intent intent = new Intent(this, DropboxLoginActivity.class);
			startActivityForResult(intent, CommonUtilities.CHAT);
		}
		
	}
	
	/**
	 * Ends a copy. On success the button turns gray and the message row records the Dropbox path
	 * and the downloaded flag; on failure the blue button and download icon come back. Either way
	 * the pending flag is cleared.
	 */
	void onDropboxCopyContentCompleted(boolean result, String messageId, String copyPath) {
		
		if (result) {
			
			int drawableId = getResources().getIdentifier("rounded_gray", "drawable", getPackageName());
			mDownloadButton.setBackgroundResource(drawableId);

			String selection = "_id = ?";
			String[] selectionArgs = { messageId };
			ContentValues values = new ContentValues();
			values.put("file_path", copyPath);
			values.put("file_downloaded", 1);
			mContext.getContentResolver().update(AllanixContentProvider.MESSAGES_CONTENT_URI, values, selection, selectionArgs);
		} else {
			
			int drawableId = getResources().getIdentifier("btn_rounded_blue_light", "drawable", getPackageName());
			mDownloadButton.setBackgroundResource(drawableId);
			drawableId = getResources().getIdentifier("ic_download", "drawable", getPackageName());
			mDownloadButton.setImageResource(drawableId);
		}
		
		mPendingCopy = false;
	}
	
	/**
	 * Starts a task that gets a Dropbox copy ref for the uploaded file, passing the request code
	 * along.
	 */
	void getCopyRef(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String thumbExists, int requestCode) {
		
		DropboxGetCopyRef dropboxGetCopyRef = new DropboxGetCopyRef(null, this, mDropboxAPI, fileIcon, filePath, fileName, fileSize, fileBytes, thumbExists, requestCode);
		
		dropboxGetCopyRef.execute();
	}
	
	/**
	 * Shares a file to Facebook; a size text starting with "0", e.g. "0 bytes", is captioned
	 * FOLDER instead.
	 */
	void shareOnFacebook(String fileName, String fileSize, String fileLink, String fileThumbUrl) {
		publishFeed(fileName, (fileSize.startsWith("0"))?"FOLDER":fileSize, getString(R.string.shared_with_allanix), fileLink, fileThumbUrl);
	}
	
	/*
     * Reads the stored Dropbox access key and secret, or returns null if
     * either is missing.
     */
    private String[] getKeys() {
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(DB_ACCESS_KEY_NAME, null);
        String secret = prefs.getString(DB_ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
        	String[] ret = new String[2];
        	ret[0] = key;
        	ret[1] = secret;
        	return ret;
        } else {
        	return null;
        }
    }
    
    /**
     * Stores the Dropbox token pair that getKeys and buildSession read back.
     */
    private void storeKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(DB_ACCESS_KEY_NAME, key);
        edit.putString(DB_ACCESS_SECRET_NAME, secret);
        edit.commit();
    }
    
    /**
     * Clears the whole Dropbox preferences file, including the logged-in flag.
     */
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }
    
	/**
	 * Builds the Dropbox session from the app key pair; with both stored tokens it starts linked,
	 * otherwise unlinked.
	 */
	private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(DB_APP_KEY, DB_APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, DB_ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, DB_ACCESS_TYPE);
        }

        return session;
    }
	
	/**
	 * Keeps the field and the stored flag in step.
	 */
	private void setLoggedIn(boolean loggedIn) {
        mDropboxLoggedIn = loggedIn;
        SharedPreferences prefs = getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(DB_LOGGED_IN, loggedIn);
        edit.commit();
	}

    /**
     * Saves the camera path, the current emoticon tab tag and whether the panel is open, all of
     * which onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        outState.putString("mCameraFileName" , mCameraFileName);
        outState.putString("tab", mTabHost.getCurrentTabTag());
        if(mEmoticonsFooter.isShown())
			outState.putBoolean("EmoticonsFooterIsShown", true);
		else
			outState.putBoolean("EmoticonsFooterIsShown", false);	
    }
    
	/*
     * Requests a copy ref once the upload has finished
     */
    void onDropboxUploadContentCompleted(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String thumbExists) {
    	
    	// Passes request code SEND; the completion method below sends the message whatever code it
    	// receives.
    	getCopyRef(fileIcon, fileName, filePath, fileSize, fileBytes, thumbExists, CommonUtilities.SEND);
    }
    
    /*
     * Sends the file once its copy ref is known
     */
    void onDropboxGetCopyRefCompleted(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String copyRef, String fileLink, String fileThumbUrl, int requestCode) {
        
        // Sends the file as a message to the current contact, with its name as the body.
        sendMessage(TO_USER_ID, fileName, filePath, fileSize, fileBytes, copyRef, fileLink, fileIcon, fileThumbUrl, null);
    }
    
	/**
	 * Creates the two loaders: the users one reads only the blocked column of the current contact,
	 * and the messages one reads all columns of the current conversation, with chatType "group"
	 * when FB_ID is empty and "user" otherwise. Unknown ids return null.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		Uri uri;
		Uri.Builder uriBuilder;
		String selection;
		String[] selectionArgs;
		String[] projection;
		CursorLoader cursorLoader;
		
		switch(id) {
			case USERS_ID_LOADER_ID:
				projection = new String[]{ 
						"blocked" };
		
				selection = "_id = ?";
				selectionArgs = new String[] {
					TO_USER_ID
				};
		
				uri = Uri.parse(AllanixContentProvider.USERS_CONTENT_URI + "/" + TO_USER_ID);
		
				cursorLoader = new CursorLoader(this, uri, projection, selection, selectionArgs, null);
				return cursorLoader;
			case MESSAGES_LOADER_ID:
				uriBuilder = AllanixContentProvider.MESSAGES_CONTENT_URI.buildUpon();
				if (FB_ID.equals(""))
					uriBuilder.appendQueryParameter("chatType", "group");
				else
					uriBuilder.appendQueryParameter("chatType", "user");
				uri = uriBuilder.build();
		
				selection = "conversation_id = ?";
				selectionArgs = new String[] { mConversationId };
		
				cursorLoader = new CursorLoader(this, uri, null, selection, selectionArgs, null);
				return cursorLoader;
		
			default:
					return null;
			
		}
	}
	
	/**
	 * Keeps the blocked flag when the contact row exists. For messages it swaps in the cursor and
	 * scrolls to the last row, or back to the saved position after a delete.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		switch (loader.getId()) {
		case USERS_ID_LOADER_ID:
			if(cursor.moveToFirst()) {
				mBlocked = cursor.getInt(cursor.getColumnIndex("blocked"));
			}
			break;
		case MESSAGES_LOADER_ID:
			mChatCursorAdapter.swapCursor(cursor);
			if (!mPendingDelete) {
				mMessagesList.setSelection(mMessagesList.getCount()-1);
			} else {
				mMessagesList.setSelection(mPosition);
				mPendingDelete = false;
			}
			mChatCursor = cursor;
			break;
		}
	}
	
	/**
	 * Removes the cursor from the adapter so it stops reading from a cursor the loader is about to
	 * close.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		
		mChatCursorAdapter.swapCursor(null);
	}

	
	/**
	 * The first resume starts both loaders; later resumes restart only the messages loader. It
	 * then settles the Dropbox login: a fresh authentication stores the token pair and starts any
	 * pending copy, an already linked session counts as logged in, and otherwise the login flag
	 * and all stored tokens are cleared. mPendingCopy is cleared in every case.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if(mIsFirstTime == true) {
			getSupportLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
			getSupportLoaderManager().initLoader(USERS_ID_LOADER_ID, null, this);
		} else {
			getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, this);
		}
		
        AndroidAuthSession session = mDropboxAPI.getSession();

        // The next part must be inserted in the onResume() method of the
        // activity from which session.startAuthentication() was called, so
        // that Dropbox authentication completes properly.
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store it locally in our app for later use
                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret);
                setLoggedIn(true);
                // The copy saved by copyContent before login starts now, after its button is set
                // back to blue.
                if (mPendingCopy) {
					int drawableId = getResources().getIdentifier("btn_rounded_blue_light", "drawable", getPackageName());
					mDownloadButton.setBackgroundResource(drawableId);
                    DropboxCopyContent dropboxCopy = new DropboxCopyContent(this, mDropboxAPI, mPendingCopyMessageId, mPendingCopyCopyRef, mPendingCopyPath);
                    dropboxCopy.execute();
                }
            } catch (IllegalStateException e) {
                Toast toast = Toast.makeText(this, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (session.isLinked()){
            setLoggedIn(true);
        } else {
            // Dropbox not linked
    		if (mPendingCopy) {
    			// A copy that waited on a login that never completed gets its button reset.
    			int drawableId = getResources().getIdentifier("btn_rounded_blue_light", "drawable", getPackageName());
    			mDownloadButton.setBackgroundResource(drawableId);
    		}
    		setLoggedIn(false);
    		clearKeys();
        }
        mPendingCopy = false;
	}
	
	/**
	 * Binds to XMPPService, creating it if needed, and starts analytics tracking for this screen;
	 * onStop undoes both.
	 */
	@Override
    protected void onStart() { 

        super.onStart();
        Intent intent = new Intent(this, XMPPService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		EasyTracker.getInstance().activityStart(this);
		mTracker = EasyTracker.getTracker();
	}
	
	@Override
    public void onPause() { 

        super.onPause();
        // Makes the next onResume restart the messages loader.
        mIsFirstTime = false;
	}

	@Override
	protected void onStop() {

        super.onStop();

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {

	    super.onDestroy();
		// Stops the inbox service only when onCreate started it.
		if (mGetInboxServiceIntent != null) {
			stopService(mGetInboxServiceIntent);
		}
	    unregisterReceiver(refreshUser);
	}
	
	/**
	 * Once the panel exists, any key while it is open just closes it, and Back while it is closed
	 * finishes the activity; both paths return false. Before the panel exists, keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mEmoticonsFooter != null){
			if(mEmoticonsFooter.isShown()){
				mEmoticonsFooter.setVisibility(View.GONE);
				mEmoticonsButton.setImageResource(R.drawable.emoticons);
				return false;
			}else if (keyCode == KeyEvent.KEYCODE_BACK)
				finish(); // Back key pressed 
			return false;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A tap on the edit box closes the emoticon panel so the keyboard can take its place.
	 */
	private void enableFooterView(){
        mEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mEmoticonsFooter != null){
					if(mEmoticonsFooter.isShown()){
		                mEmoticonsFooter.setVisibility(View.GONE);
		            }
				}
			}
		});
	}
	
	/**
	 * Watches layout passes to detect the soft keyboard: the height hidden below the visible
	 * frame, e.g. a 1920 px root with a visible bottom of 1100 gives 820, counts as a keyboard
	 * when above 100 px and then sizes the panel to match.
	 */
	private void checkKeyboardHeight(final View parentLayout) {  
		  
        parentLayout.getViewTreeObserver()  
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
  
                    @Override  
                    public void onGlobalLayout() {  
  
                        Rect r = new Rect();  
  
                        parentLayout.getWindowVisibleDisplayFrame(r);  
  
                        int screenHeight = parentLayout.getRootView()  
                                .getHeight();  
  
                        int heightDifference = screenHeight - (r.bottom);  
  
                        if (previousHeightDiffrence - heightDifference > 50) {  
  
                        }  
  
                        previousHeightDiffrence = heightDifference;  
                        if (heightDifference > 100) {  
  
                            isKeyBoardVisible = true;  
  
                            changeKeyboardHeight(heightDifference);  
  
                        } else {  
  
                            isKeyBoardVisible = false;  
  
                        }  
  
                    }  
  
                });  
  
    }  
	
	 
	/**
	 * Height difference from the previous layout pass.
	 */
	int previousHeightDiffrence = 0; 
	 /**
	  * Keeps heights above 100 px and gives the emoticon panel that height at full width; smaller
	  * values are ignored. The panel must already be inflated.
	  */
	 private void changeKeyboardHeight(int height) {  
		  
        if (height > 100) {  
  
            keyboardHeight = height;  
  
 
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
                    LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);  
  
            mEmoticonsFooter.setLayoutParams(params);  

        }  
  
    }  

	/**
	 * Loads emoticons/<fileName> from the assets and scales it to a square of mEmoticonsSize
	 * pixels; a stream that fails to open is only logged.
	 */
	private Bitmap getImage(String fileName)

	{
	    AssetManager mngr = mContext.getAssets();
	    InputStream in = null;
	    try {
	        in = mngr.open("emoticons/" + fileName);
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
	
	
	/**
	 * Inserts the chosen emoticon at the cursor as an image span whose source is its asset file
	 * name, the name that fromSpannedToString later turns back into a code.
	 */
	@Override
	public void keyClickedIndex(final String fileName) {

		// Loads the asset as a drawable and bounds it to the emoticon size; on a read error it
		// returns null.
		Html.ImageGetter imageGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				BitmapDrawable d = null;
				try {
					d= (BitmapDrawable) BitmapDrawable.createFromStream(getAssets().open("emoticons/" + fileName), null);
					d.setBounds(0, 0, mEmoticonsSize, mEmoticonsSize);
					d.setAntiAlias(true);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				return d;
			}
		};
		
		Spanned cs = Html.fromHtml("<img src ='" + fileName + "'/>", imageGetter, null);
		int cursorPosition = mEditText.getSelectionStart();
		mEditText.getText().insert(cursorPosition, cs);
	}
	
	/*
	 * Emoticons Code
	 */
	
	private ViewPager mViewPager;
	private int mTabCurrentPosition = 0;

	private View mView;

	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, ChatActivity.TabInfo>();

	private boolean mEmoticonsFooterIsShown;
	
	/**
	 * Creates five grid pages, one for each emoticon set tab, and routes page changes to
	 * onPageSelected.
	 */
	private void intialiseViewPager() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, EmoticonsGridFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, EmoticonsGridFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, EmoticonsGridFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, EmoticonsGridFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, EmoticonsGridFragment.class.getName()));
		this.mPagerAdapter = new EmoticonsPagerAdapter2(super.getSupportFragmentManager(), fragments, this);
		this.mViewPager = (ViewPager) this.mEmoticonsFooter.findViewById(R.id.emoticons_pager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Adds six tabs: tabs 1 to 5 pick emoticon sets and match the pager's pages, and tab 6, at
	 * index 5, acts as the backspace key. Each tab's content is an empty view, since the pager
	 * shows the grids.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) mEmoticonsFooter.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabHost.TabSpec tabSpec;
		TabInfo tabInfo;
		tabSpec = mTabHost.newTabSpec("Tab1").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.emoticons_set_1));
		tabInfo = new TabInfo("Tab1", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.emoticons_set_2));
		tabInfo = new TabInfo("Tab2", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		
		tabSpec = mTabHost.newTabSpec("Tab3").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.emoticons_set_3));
		tabInfo = new TabInfo("Tab3", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		
		tabSpec = mTabHost.newTabSpec("Tab4").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.emoticons_set_4));
		tabInfo = new TabInfo("Tab4", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		
		tabSpec = mTabHost.newTabSpec("Tab5").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.emoticons_set_5));
		tabInfo = new TabInfo("Tab5", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		
		tabSpec = mTabHost.newTabSpec("Tab6").setIndicator("", getApplicationContext().getResources().getDrawable(R.drawable.backspace));
		tabInfo = new TabInfo("Tab6", TestFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Gives the tab an empty content view from TabFactory before adding it.
	 */
	private static void AddTab(ChatActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));

		tabHost.addTab(tabSpec);
	}

	/**
	 * Moves the pager to the picked set and remembers it. The backspace tab instead snaps back to
	 * the remembered tab and sends a delete press and release to the edit box; e.g. from tab 2,
	 * backspace leaves tab 2 selected and removes one character or emoticon. Snapping back calls
	 * this method again with the remembered index, which just reselects that page.
	 */
	@Override
	public void onTabChanged(String tabId) {
		
		int pos = this.mTabHost.getCurrentTab();
		if (pos != 5) {
			this.mViewPager.setCurrentItem(pos);
			mTabCurrentPosition = pos;
		} else {
			// the last tab acts as a backspace key
			this.mTabHost.setCurrentTab(mTabCurrentPosition);
			mEditText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
			mEditText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
		}

	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Keeps the tab row on the swiped page and remembers it as the set to return to after
	 * backspace.
	 */
	@Override
	public void onPageSelected(int pos) {
		if (pos != 5) {
			this.mTabHost.setCurrentTab(pos);
			mTabCurrentPosition = pos;
		} else {
			this.mTabHost.setCurrentTab(mTabCurrentPosition);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	/**
	 * On-demand FragmentTab Factory
	 *
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/**
		 * Returns a blank view of zero minimum size for every tag.
		 */
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}
	
	/**
	 * Maintains extrinsic info of a tab's construct
	 */
	private class TabInfo {
		/**
		 * Tag, class and arguments recorded for each tab in mapTabInfo.
		 */
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;
		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}
	
	
	/**
	 * Posts a file link to Facebook: through the native share dialog when available, tracked so
	 * its result returns through uiHelper in onActivityResult, or else as a me/feed POST on the
	 * active session. Without the publish_actions permission it requests it and returns without
	 * posting; with no active session it does nothing.
	 */
	private void publishFeed(String name, String caption, String description, String link, String picture) {
		if (FacebookDialog.canPresentShareDialog(this)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName(name).setCaption(caption).setDescription(description).setLink(link).setPicture(picture).build();
			
			uiHelper.trackPendingDialogCall(shareDialog.present());
			
		} else {
		
			com.facebook.Session session = com.facebook.Session.getActiveSession();
	
		    if (session != null){
	
		        // Check for publish permissions    
		        List<String> permissions = session.getPermissions();
		        if (!isSubsetOf(PERMISSIONS, permissions)) {
		            pendingPublishReauthorization = true;
		            com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook.Session
		                    .NewPermissionsRequest(this, PERMISSIONS);
		            session.requestNewPublishPermissions(newPermissionsRequest);
		            return;
		        }
	
		        Bundle postParams = new Bundle();
		        postParams.putString("name", name);
		        postParams.putString("caption", caption);
		        postParams.putString("description", description);
		        postParams.putString("link", link);
		        postParams.putString("picture", picture);
	
		        Request.Callback callback= new Request.Callback() {
		            public void onCompleted(Response response) {
		            	FacebookRequestError error = response.getError(); 
						// Any request error is treated as a missing permission and triggers a new
						// publish permission request.
						if (error != null) {
							
							com.facebook.Session session = com.facebook.Session.getActiveSession();
							pendingPublishReauthorization = true;
					        com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook.Session
					                .NewPermissionsRequest(ChatActivity.this, PERMISSIONS);
					        session.requestNewPublishPermissions(newPermissionsRequest);
						} else {
							Toast.makeText(ChatActivity.this, getString(R.string.posted_on_facebook), Toast.LENGTH_LONG).show();
						}

		            }
		        };
	
		        Request request = new Request(session, "me/feed", postParams, 
		                HttpMethod.POST, callback);
	
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
		    }

		}

	}

	
    /**
     * True when every item of subset is in superset; an empty subset gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Action that refreshUser listens for; its extras carry oldId and newId.
     */
    public static final String BROADCAST = "com.allanix.allanix.android.action.broadcast";
    
    /**
     * Analytics tracker taken in onStart; the send button reports each send through it.
     */
    Tracker mTracker;
    Long mEventOpt = (long) 0;
    
    private void onSessionStateChange(com.facebook.Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        } else if (state.isClosed()) {
        }

    }
    
    /**
     * Given to uiHelper in onCreate; forwards Facebook session changes to onSessionStateChange.
     */
    private com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() {
        @Override
        public void call(com.facebook.Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Hands Facebook dialog results to uiHelper first, then handles this activity's own requests.
     * Results arrive before onResume, so fragments are added with commitAllowingStateLoss, because
     * a plain commit after the state was saved would throw.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Toast.makeText(ChatActivity.this,
                        String.format("Error: %s", error.toString()),
                        Toast.LENGTH_LONG).show();
                
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            	// Shows the toast only when the user actually posted from the native dialog.
            	if (FacebookDialog.getNativeDialogCompletionGesture(data).equals("post"))
                Toast.makeText(ChatActivity.this, getString(R.string.posted_on_facebook), Toast.LENGTH_LONG).show();
            }
        });
        
		switch(requestCode) {
		case CommonUtilities.DROPBOX: //Dropbox to Messages
			// The picked Dropbox file already has its copy ref and link, so it is sent at once.
			if (resultCode == RESULT_OK) {
				String filePath = data.getStringExtra("filePath");
				String fileIcon = data.getStringExtra("fileIcon");
				String fileName = data.getStringExtra("fileName");
				String fileSize = data.getStringExtra("fileSize");
				String fileBytes = data.getStringExtra("fileBytes");
				String fileCopyRef = data.getStringExtra("fileCopyRef");
				String fileLink = data.getStringExtra("fileLink");
				String fileThumbUrl = data.getStringExtra("fileThumbUrl");
				sendMessage(TO_USER_ID, fileName, filePath, fileSize, fileBytes, fileCopyRef, fileLink, fileIcon, fileThumbUrl, null);
			}
			break;
		case CommonUtilities.GALLERY:
			
			if (resultCode == RESULT_OK) {
		            
					Uri selectedImage = data.getData();

		        	if (selectedImage != null) {
		            	// Resolves the picked content URI to a file path through the DATA column;
		            	// a null path ends the handling here.
		            	String[] filePathColumn = { MediaStore.Images.Media.DATA };
		            	
		            	Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		
		            	cursor.moveToFirst();
		            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		            	String filePath = cursor.getString(columnIndex);
		            	cursor.close();
		            	if (filePath == null)
		            		break;

						String fileName = new File(filePath).getName();
					
						Bundle args = new Bundle();
						args.putInt("source", CommonUtilities.GALLERY);
						args.putString("fb_id", FB_ID);
						args.putString("fb_name", FB_NAME);
						args.putString("filePath", filePath);
						args.putString("fileName", fileName);
			
						// Slides in ShareConfirmationFragment with the image's path and name,
						// marked as coming from the gallery.
						Fragment fragment = new ShareConfirmationFragment();
						fragment.setArguments(args);
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top, R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
						transaction.add(android.R.id.content, fragment).commitAllowingStateLoss();
		        	}

			} else {
				Log.w(TAG, "Unknown Activity Result from mediaImport: " + resultCode);
			}
			break;
		case CommonUtilities.CAMERA:
			if (resultCode == RESULT_OK) {

				// Set by getFromCamera and cleared after use, so a later result cannot reuse the
				// same file.
				if (mCameraFile != null) {

					String fileName = mCameraFile.getName();

					Bundle args = new Bundle();
					args.putInt("source", CommonUtilities.CAMERA);
					args.putString("fb_id", FB_ID);
					args.putString("fb_name", FB_NAME);
					args.putString("filePath", mCameraFileName);
					args.putString("fileName", fileName);
			
					Fragment fragment = new ShareConfirmationFragment();
					fragment.setArguments(args);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top, R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
					transaction.add(android.R.id.content, fragment).commitAllowingStateLoss();
					
					mCameraFile = null;
				}
			} else {
				Log.w(TAG, "Unknown Activity Result from mediaImport: " + resultCode);
			}
			break;
			
			// After a successful login started from the attachment button the share menu opens;
			// after a login for a pending copy it does not, since onResume continues that copy.
			case CommonUtilities.CHAT:
				if (resultCode == RESULT_OK) {
					if (!mPendingCopy) {
						ShareMenuFragment newFragment = new ShareMenuFragment();
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top, R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
						transaction.add(android.R.id.content, newFragment).commitAllowingStateLoss();
					}
				}
				break;
		}
		
		
	}

	/**
	 * Starts the Dropbox upload of a local file into DROPBOX_ALLANIX_PATH.
	 */
	void sendFileFromDevice(String filePath) {

		File file = new File(filePath);
		
		DropboxUploadContent upload = new DropboxUploadContent(this, mDropboxAPI, DROPBOX_ALLANIX_PATH, file);
		
		upload.execute();
	}

	/**
	 * When this chat's contact gets a new id, switches both the contact id and the conversation id
	 * to it and reloads the messages. Broadcasts without extras or for other contacts are ignored.
	 */
	private BroadcastReceiver refreshUser = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle extras = intent.getExtras();
	    	// Only the chat of the re-keyed user follows it.
	    	if (extras != null && TO_USER_ID.equals(extras.getString("oldId"))) {
		        String oldId = extras.getString("oldId");
		        String newId = extras.getString("newId");
		        
		        mConversationId = newId;
		        TO_USER_ID = newId;
		        
		        getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, ChatActivity.this);
	    	}
	    }
	};

}
