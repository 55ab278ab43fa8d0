/*
 * Shows the contents of a Dropbox folder in a list and lets the user open folders, preview files,
 * delete, rename, send a file back to the caller, or share it on Facebook. onCreate reads the
 * launch extras, seeds a stack of folder paths, builds the Dropbox client from stored tokens and
 * starts the first listing. Background task classes take this activity and the shared client, and
 * report back through the on...Completed methods, which rebuild the list adapter or finish with a
 * result. The row list, the path stack with its index, and the static client are shared by all of
 * these handlers. Facebook sharing depends on uiHelper receiving every lifecycle call, which the
 * overrides at the end forward.
 */
package com.allanix.allanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DropboxFileManagerActivity extends SherlockFragmentActivity {
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * The only permission publishFeed checks for with isSubsetOf, and the one it requests when
	 * that check fails.
	 */
	private static final List<String> PERMISSIONS = 
			Arrays.asList("publish_actions");	
	
	/**
	 * Set to true each time publishFeed asks for publish permission, whether before posting or
	 * after a failed post.
	 */
	private boolean pendingPublishReauthorization = false;
	
	private ActionBar mActionBar;
    private TextView mActionBarTitle;
	
	/**
	 * mId, mFbId and mFbName come from the launch extras and are passed unchanged into the share
	 * confirmation arguments by askConfirmation.
	 */
	private String mId;
	private String mFbId;
	private String mFbName;
	
	private static final String TAG = "DropboxFileManagerActivity";
	private static final String DROPBOX_ROOT_PATH = "/";
	private static final String DROPBOX_ROOT_FOLDER = "Dropbox";
	/**
	 * Holds one of CommonUtilities SHARE, BROWSE or PREVIEW. It decides how the path stack is
	 * seeded, which context menu entries appear, and it is passed to every adapter built here.
	 */
	private int mDropboxAccessMode;
	private String mRootPath;
	/**
	 * Only assigned in PREVIEW mode. It is passed to each listing task, and webPreview opens it
	 * when a listing fails.
	 */
	private String mFileLink;
	/**
	 * Static, so getDropboxApi can give the client to other classes without a reference to this
	 * activity. Each onCreate replaces it with a client built on a new session.
	 */
	private static DropboxAPI<AndroidAuthSession> mDropboxAPI; 

    private ListView mDropboxListView;
	/**
	 * Rows of the last successful listing. The context menu handlers index this list by list
	 * position. Each map holds string fields such as "is_dir", "path", "file_name", "mime_type"
	 * and "bytes". An "is_dir" value of "parent" marks the up row, "true" marks a folder, and
	 * anything else is treated as a file.
	 */
	private ArrayList<HashMap<String, String>> mDropboxContentsArrayList = new ArrayList<HashMap<String, String>>();
	/**
	 * A stack of visited folder paths whose top is at mCurrentPathIndex, so the index equals size
	 * minus one. In BROWSE mode with rootPath "/Photos" it starts as ["/", "/Photos"] with index
	 * 1. In other modes it starts as ["/Photos"] with index 0.
	 */
	private ArrayList<String> mPathArrayList = new ArrayList<String>();
	private int mCurrentPathIndex = 0;

	private UiLifecycleHelper uiHelper;

	private InputMethodManager mInputMethodManager;

	public static NearbyFragment NEARBY_FRAGMENT;
	
	/**
	 * Handed to UiLifecycleHelper so that Facebook session state changes reach
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Returns true when every element of subset is found in superset by contains. An empty subset
	 * therefore returns true without reading superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
		} else if (state.isClosed()) {
		}
	}
    
    /**
     * The home item finishes the activity. The home-as-up display is turned off in onCreate, so
     * the custom back button is the visible way out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
              case android.R.id.home:
             
              finish();
               return true;
              default:
               return super.onOptionsItemSelected(item);
              }
    }
	
	/**
	 * The parent row gets no menu. Other rows get entries that depend on the access mode: only
	 * SHARE offers send, and PREVIEW has no Facebook entry. onContextItemSelected matches entries
	 * by their title text, so the titles here and the comparisons there must use the same string
	 * resources.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int index = info.position;
		// info.position indexes mDropboxContentsArrayList directly. This works because that same
		// list object was given to the adapter in onDropboxGetContentCompleted.
		final HashMap<String, String> map =  mDropboxContentsArrayList.get(index);
		final String is_dir =  map.get("is_dir");
		if (!is_dir.equals("parent")) {
			menu.setHeaderTitle(getString(R.string.choose_action));
			switch(mDropboxAccessMode) {
			case CommonUtilities.SHARE:
				menu.add(getString(R.string.send));
				menu.add(getString(R.string.delete));
				menu.add(getString(R.string.rename));
				menu.add(getString(R.string.share_on_facebook));
				break;
			case CommonUtilities.BROWSE:
				menu.add(getString(R.string.delete));
				menu.add(getString(R.string.rename));
				menu.add(getString(R.string.share_on_facebook));
				break;
			case CommonUtilities.PREVIEW:
				menu.add(getString(R.string.delete));
				menu.add(getString(R.string.rename));
				break;
			}
		}
	}
	
	/**
	 * Picks the action by comparing the item title with string resources. The Facebook branch
	 * starts the copy-ref task and then falls through to the super call, unlike the other
	 * branches, which return true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int index = info.position;
		final HashMap<String, String> map =  mDropboxContentsArrayList.get(index);
		final String fileIcon = map.get("icon");
		final String fileName = map.get("file_name");
		final String path = map.get("path");
		final String size = map.get("size");
		final String fileBytes = map.get("bytes");
		final String is_dir = map.get("is_dir");
		final String thumbExists = map.get("thumb_exists");
		if (item.getTitle().equals(getString(R.string.delete))) {
			// The row index travels with the delete task, so onDropboxDeleteContentCompleted can
			// remove the matching row.
			DropboxDeleteContent dropboxDeleteContent = 
					new DropboxDeleteContent(this, mDropboxAPI, path, index);
			dropboxDeleteContent.execute();
			return true;
		}
		else if (item.getTitle().equals(getString(R.string.send))) {
			// The SEND request code sends the copy-ref result to the else branch of
			// onDropboxGetCopyRefCompleted, which returns the file to the caller and finishes.
			getCopyRef(fileIcon, fileName, path, size, fileBytes, thumbExists, null, CommonUtilities.SEND);
			return true;
		}
		else if (item.getTitle().equals(getString(R.string.rename))) {
			AlertDialog.Builder alertDialogBuilder = 
					new AlertDialog.Builder(this);
		 
			// set title
			alertDialogBuilder.setTitle(getString(R.string.rename));

			final EditText input = new EditText(this);
			input.setText(fileName);
			// preselect the name without its extension
			int lastIndex = fileName.lastIndexOf(".");
			// For "report.pdf", lastIndexOf returns 6 and characters 0 to 5, "report", are
			// selected. A name with no dot is selected in full.
			if (lastIndex != -1) {
				input.setSelection(0, lastIndex);
			}
			else {
				input.selectAll();
			}
			// set dialog message
			alertDialogBuilder
				.setView(input);
			alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String to_filename = input.getText().toString();
						// Keeps the parent folder of the old path and appends the new name. For
						// example, "/Photos/a.jpg" renamed to "b.jpg" gives "/Photos" + "/b.jpg",
						// and "/a.jpg" at the top level gives "" + "/b.jpg".
						String to_path = path.substring(0, path.lastIndexOf(DROPBOX_ROOT_PATH)).concat(DROPBOX_ROOT_PATH + to_filename);
						DropboxRenameContent dropboxRenameContent = 
								new DropboxRenameContent(DropboxFileManagerActivity.this, mDropboxAPI, path, to_path, index);
						dropboxRenameContent.execute();
					}
			});

			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// Asks for the keyboard to open with the dialog, so the preselected name can be typed
			// over at once.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);					
			// show it
			alertDialog.show();					
			return true;
		}
		else if (item.getTitle().equals(getString(R.string.share_on_facebook))) {
			// The SHARE request code makes onDropboxGetCopyRefCompleted post the file to Facebook
			// through publishFeed.
			getCopyRef(fileIcon, fileName, path, size, fileBytes, thumbExists, null, CommonUtilities.SHARE);
		}
		return super.onContextItemSelected(item);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dropbox_file_manager_list);

        // Reports the app install to Facebook under the configured application id.
        Settings.publishInstallAsync(this, getString(R.string.facebook_application_id));

        // Actionbar
        final ActionBar mActionBar = getSupportActionBar();
        // Hides the logo, title and home icon so that only the inflated custom view fills the
        // action bar.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mCustomView = mInflater.inflate(
                R.layout.actionbar_custom_preview, null);
        mActionBarTitle = (TextView) mCustomView
                .findViewById(R.id.title);
        // The starting title. Each successful listing replaces it with the current folder name.
        mActionBarTitle.setText("DROPBOX");

        mActionBar.setCustomView(mCustomView);

        ImageButton ibBackButton = (ImageButton) mCustomView
                .findViewById(R.id.backButton);
        ibBackButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
               finish();
              }
        });


		// The launching intent must carry extras. Of these, dropboxAccessMode and rootPath drive
		// the listing, and the Facebook ids are only passed on.
		Bundle extras = this.getIntent().getExtras();
		mId = extras.getString("_id");
		mFbId = extras.getString("fb_id");
		mFbName = extras.getString("fb_name");
		mDropboxAccessMode = extras.getInt("dropboxAccessMode");
		mRootPath = extras.getString("rootPath");

		// BROWSE puts "/" below the root so the user can go up past rootPath to the Dropbox root.
		// PREVIEW keeps the file link for the browser fallback. The default branch does nothing,
		// so SHARE and other modes start with the root alone at index 0.
		switch(mDropboxAccessMode) {
		case CommonUtilities.BROWSE:
			mPathArrayList.add(DROPBOX_ROOT_PATH);
			mCurrentPathIndex++;
			break;
		case CommonUtilities.PREVIEW:
			mFileLink = extras.getString("file_link");
			break;
		default:
		}
		mPathArrayList.add(mRootPath);
		
		// The session and client must exist before the first listing, because the listing task is
		// given mDropboxAPI.
		AndroidAuthSession session = buildSession();
		mDropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
		getDropboxContent(mRootPath, mPathArrayList, mCurrentPathIndex);

		// Every lifecycle override below forwards to this helper, so it must be created here
		// before any of them can run.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
    }
    
    /**
     * Returns the same static client as getDropboxApi, through an instance.
     */
    DropboxAPI<AndroidAuthSession> getDropboxAPI() {
    	return mDropboxAPI;
    }
    
	/**
	 * Starts a background listing of path, carrying the path stack, its index and the preview
	 * link. onDropboxGetContentCompleted receives the resulting rows together with the path they
	 * belong to.
	 */
	private void getDropboxContent(String path, ArrayList<String> pathArrayList, int currentPathIndex) {
		DropboxGetContent dropboxAsyncTask = new DropboxGetContent(this, mDropboxAPI, path, pathArrayList, currentPathIndex, mFileLink);
		dropboxAsyncTask.execute();
	}
	
	/**
	 * On success it replaces the rows and rebuilds the adapter, listeners and title. On failure
	 * with a link it opens the link in a browser and finishes. On failure without a link nothing
	 * changes, and the previous list stays on screen.
	 */
	void onDropboxGetContentCompleted(boolean result, String path, ArrayList<HashMap<String, String>> dropboxContentsArrayList, String fileLink) {
		if (result) {
			mDropboxContentsArrayList = dropboxContentsArrayList;
		    // A new adapter is built on every listing, because mDropboxContentsArrayList is
		    // replaced by a different list object each time.
		    final DropboxFileManagerSimpleAdapter adapter = 
		    		new DropboxFileManagerSimpleAdapter(this, mDropboxContentsArrayList, R.layout.dropbox_file_manager_row, 
		    				new String[] {"file_name"}, new int[] {R.id.dropboxFileName}, mDropboxAPI, mDropboxAccessMode);
	
		    mDropboxListView = (ListView) DropboxFileManagerActivity.this.findViewById(R.id.dropboxMainList);
		    mDropboxListView.setAdapter(adapter);
		    
		    mDropboxListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					if (scrollState != SCROLL_STATE_IDLE) {
		                adapter.isScrolling = true;//set adapter isScrolling flag = true while scrollview is scrolling, this avoids lagging in dropboxListView
		            } else {
		                adapter.isScrolling = false;
					    mDropboxListView.invalidateViews();//reload the dropboxListView to show the thumbnails
		            }
				}
		      });
		    // Registration is repeated because the adapter and listeners are rebuilt on each
		    // listing.
		    registerForContextMenu(mDropboxListView);

			// The title is the last path segment in upper case. For example, "/Photos/Trip" gives
			// "TRIP". The root "/" leaves an empty segment, so the title falls back to "DROPBOX".
			String currentFolder = path.substring(path.lastIndexOf(DROPBOX_ROOT_PATH) + 1);
			if (currentFolder.length() > 0) {
				mActionBarTitle.setText(currentFolder.toUpperCase(Locale.getDefault()));
			}
			else {
				mActionBarTitle.setText(DROPBOX_ROOT_FOLDER.toUpperCase(Locale.getDefault()));
				}
		    mDropboxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					HashMap<String, String> o = (HashMap<String, String>) mDropboxListView.getItemAtPosition(position);
					String is_dir = o.get("is_dir");
					// The parent row pops the stack: it removes the top entry, decrements the
					// index and lists the new top. With ["/", "/Photos", "/Photos/Trip"] at index
					// 2, this reloads "/Photos" at index 1. A folder row pushes its path in the
					// same way, which keeps the index at size minus one.
					if (is_dir.equals("parent")) {
						mPathArrayList.remove(mCurrentPathIndex);
						mCurrentPathIndex -= 1;
						getDropboxContent(mPathArrayList.get(mCurrentPathIndex), mPathArrayList, mCurrentPathIndex);
					}
					else if (is_dir.equals("true")) {
						mCurrentPathIndex += 1;
						mPathArrayList.add(o.get("path"));
						getDropboxContent(o.get("path"), mPathArrayList, mCurrentPathIndex);
					}
					else {
						String path = o.get("path");
						final String fileName = o.get("file_name");
						String mimeType = o.get("mime_type");
						String bytesString = o.get("bytes");
						// parseLong needs "bytes" to be a decimal string, or it throws
						// NumberFormatException.
						long fileBytes = Long.parseLong(bytesString);
						// Images open the in-app image preview with path, name and size. Every
						// other file type first fetches a media link through getMedia.
						if (mimeType.startsWith("image")) {
							final Intent intentDropboxImagePreviewActivity = 
									new Intent(DropboxFileManagerActivity.this, DropboxPreviewImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("path", path);
							bundle.putString("fileName", fileName);
							bundle.putLong("fileBytes", fileBytes);
							intentDropboxImagePreviewActivity.putExtras(bundle);
							startActivity(intentDropboxImagePreviewActivity);
						}
						else {//audio, video, document
							getMedia(path, fileName, mimeType);
						}
					}
				}
		     });
		}
		else if (fileLink != null) {
			webPreview(fileLink);
		}	
	}	

	void getMedia(String path, String fileName, String mimeType) {
		// Runs the link lookup in the background. onDropboxGetMediaCompleted is the handler here
		// that takes the resulting link together with the name and mime type.
		DropboxGetMedia dropboxGetMedia = new DropboxGetMedia(this, mDropboxAPI, path, fileName, mimeType);
		dropboxGetMedia.execute();
	}
	
	/**
	 * The viewer is chosen by mime type. Audio and video pass the link URL to any app through
	 * ACTION_VIEW with a wildcard type. Plain text, PDF, msword and any type starting with
	 * "application/vnd", for example "application/vnd.ms-excel", open DropboxPreviewDocActivity.
	 */
	void onDropboxGetMediaCompleted(DropboxAPI.DropboxLink dropboxLink, String fileName, String mimeType) {
		String fileUrl = dropboxLink.url;
		if (mimeType.startsWith("audio")) {
			Intent audioIntent = new Intent(Intent.ACTION_VIEW);
			audioIntent.setDataAndType(Uri.parse(fileUrl), "audio/*");
			startActivity(audioIntent);
		}
		else if (mimeType.startsWith("video")) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			videoIntent.setDataAndType(Uri.parse(fileUrl), "video/*");
			startActivity(videoIntent);
		}
		else if ((mimeType.equals("text/plain")) || 
				(mimeType.equals("application/pdf")) || 
				(mimeType.equals("application/msword")) ||
				(mimeType.startsWith("application/vnd"))) {			
			Intent intent = new Intent(this, DropboxPreviewDocActivity.class);
			intent.putExtra("fileUrl", fileUrl);
			intent.putExtra("fileName", fileName);
			startActivity(intent);
		}
		// other mime types are ignored
	}
	
	/**
	 * The calls inside this activity pass a null fragmentCallback. The requestCode is carried
	 * through the task and picks the outcome in onDropboxGetCopyRefCompleted.
	 */
	void getCopyRef(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String thumbExists, ShareConfirmationFragment.FragmentCallback fragmentCallback, int requestCode) {
		DropboxGetCopyRef dropboxGetCopyRef = new DropboxGetCopyRef(fragmentCallback, this, mDropboxAPI, fileIcon, filePath, fileName, fileSize, fileBytes, thumbExists, requestCode);
		dropboxGetCopyRef.execute();
	}
	
	// request code 1 shares the file on Facebook, otherwise the file is returned to the caller
	void onDropboxGetCopyRefCompleted(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String fileCopyRef, String fileLink, String fileThumbUrl, int requestCode) {
		if (requestCode == CommonUtilities.SHARE) {			
			// A size string that starts with "0", such as "0 bytes", is captioned "FOLDER". Any
			// other value, such as "2.3 MB", is used as the caption as is.
			String caption = fileSize.startsWith("0") ? "FOLDER" : fileSize;
			publishFeed(fileName, caption, getString(R.string.shared_with_allanix), fileLink, fileThumbUrl);
		}
		else {
			// Returns the file metadata, copy ref, link and thumbnail URL to the activity that
			// started this one, then closes.
			Intent i = new Intent();			
			i.putExtra("filePath", filePath);
			i.putExtra("fileIcon", fileIcon);
			i.putExtra("fileName", fileName);			
			i.putExtra("fileSize", fileSize);
			i.putExtra("fileBytes", fileBytes);
			i.putExtra("fileCopyRef", fileCopyRef);
			i.putExtra("fileLink", fileLink);									
			i.putExtra("fileThumbUrl", fileThumbUrl);			
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * The index was captured when delete was chosen, so it must still point to the same row in
	 * mDropboxContentsArrayList. The adapter is rebuilt around the shortened list.
	 */
	void onDropboxDeleteContentCompleted(int index) {
	    mDropboxContentsArrayList.remove(index);//remove the content from the arraylist
	    ListAdapter adapter = new DropboxFileManagerSimpleAdapter(this, mDropboxContentsArrayList, R.layout.dropbox_file_manager_row, 
	    		new String[] {"file_name"}, new int[] {R.id.dropboxFileName}, mDropboxAPI, mDropboxAccessMode);
	    mDropboxListView = (ListView) this.findViewById(R.id.dropboxMainList);
	    mDropboxListView.setAdapter(adapter);
	    registerForContextMenu(mDropboxListView);
	}
	
	void onDropboxRenameCompleted(int index) {
		// Reloads the folder at the top of the path stack instead of editing the row in place, so
		// the renamed entry appears as Dropbox now lists it.
		getDropboxContent(mPathArrayList.get(mCurrentPathIndex), mPathArrayList, mCurrentPathIndex);
	}
	private void webPreview(String fileLink) {//opens the link in a browser
		// The activity finishes before the browser opens, so going back from the browser does not
		// return to this list.
		finish();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileLink));
		startActivity(browserIntent);
	}
	
	//shows the share confirmation
	void askConfirmation(String fileIcon, String fileName, String filePath, String fileSize, String fileBytes, String thumbExists) {
		Bundle bundle = new Bundle();
		bundle.putInt("source", CommonUtilities.DROPBOX);
		bundle.putString("_id", mId);
		bundle.putString("fb_id", mFbId);
		bundle.putString("fb_name", mFbName);
		bundle.putString("filePath", filePath);
		bundle.putString("fileName", fileName);
		bundle.putString("fileIcon", fileIcon);		
		bundle.putString("fileSize", fileSize);
		bundle.putString("fileBytes", fileBytes);
		bundle.putString("thumbExists", thumbExists);
		Fragment shareConfirmationFragment = new ShareConfirmationFragment();
		shareConfirmationFragment.setArguments(bundle);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	    ft.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top, 
	    		R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
	    ft.add(android.R.id.content, shareConfirmationFragment).commit();
	}
	
	/**
	 * Returns {key, secret} from the private DROPBOX_PREFS store only when both values are stored.
	 * If either is missing it returns null.
	 */
	private String[] getKeys() {
		String[] ret = null;
		SharedPreferences prefs = getSharedPreferences("DROPBOX_PREFS", MODE_PRIVATE);
		String key = prefs.getString("DB_ACCESS_KEY", null);
		String secret = prefs.getString("DB_ACCESS_SECRET", null);
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * With stored tokens, the session is built already holding that access token pair. Without
	 * them, a session with no access token is built. Both use the access type from
	 * CommonUtilities.
	 */
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session;
		
		String[] stored = getKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, CommonUtilities.DB_ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, CommonUtilities.DB_ACCESS_TYPE);
		}
		
		return session;
	}

	static DropboxAPI<AndroidAuthSession> getDropboxApi() {
		return mDropboxAPI;
	}
    
	/**
	 * When the native share dialog can be shown, it is presented and tracked by uiHelper, and its
	 * result comes back through onActivityResult. Otherwise, with an active session, it POSTs to
	 * me/feed through the Graph API. With no active session nothing happens.
	 */
	private void publishFeed(String name, String caption, String description, String link, String picture) {       
		if (FacebookDialog.canPresentShareDialog(this)) {
			// Publish the post using the Share Dialog
    		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName(name)
    				.setCaption(caption).setDescription(description)
    				.setLink(link).setPicture(picture).build();
    		uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// Fallback: post through a Graph API request
            Session session = Session.getActiveSession();
            if (session != null){
        		List<String> permissions = session.getPermissions();
        	    // When publish_actions is missing, it only requests the permission and returns
        	    // without posting, so the share must be started again after the permission is
        	    // granted.
        	    if (!isSubsetOf(PERMISSIONS, permissions)) {
        	        pendingPublishReauthorization = true;
        	        Session.NewPermissionsRequest newPermissionsRequest = new Session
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

            final Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                	FacebookRequestError error = response.getError();
                	// Any error leads to a new permission request. The post itself is not retried.
                	if (error != null) {
                        Session session = Session.getActiveSession();
                		pendingPublishReauthorization = true;
                		Session.NewPermissionsRequest newPermissionsRequest = new Session
                				.NewPermissionsRequest(DropboxFileManagerActivity.this, PERMISSIONS);
                		session.requestNewPublishPermissions(newPermissionsRequest);
                	}
                	else {
                		Toast.makeText(DropboxFileManagerActivity.this, getString(R.string.posted_on_facebook), Toast.LENGTH_LONG).show();
                	}
                }
            };

    		Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();        		
            }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// Forwards the result to uiHelper so a tracked share dialog can finish. A toast appears on
		// error, and on completion only when the gesture is "post", so a cancelled dialog shows
		// nothing.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					Toast.makeText(DropboxFileManagerActivity.this, 
				                String.format("Error: %s", error.toString()), Toast.LENGTH_LONG).show();			
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
				    if (gesture.equals("post")) {
				    	Toast.makeText(DropboxFileManagerActivity.this, getString(R.string.posted_on_facebook), Toast.LENGTH_LONG).show();
				    }			
				}
		    });
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook helper save its pending dialog call and session state with the
		// activity.
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking is started and stopped with the visible lifetime of the activity, in
        // onStart and onStop.
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
		uiHelper.onPause();
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
   }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
