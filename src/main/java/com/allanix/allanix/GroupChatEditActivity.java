/*
 * Loads a group chat from the server, shows its subject and members, and lets the group admin
 * rename it and change its members. onCreate reads the access token and the user's own id from
 * preferences and the group id from the launching intent, wires the views, then requests the group
 * info. getGroupChatInfoHandler fills the subject field and the shared member list, then shows or
 * hides the editing controls. The footer holding the Done button is driven by two ready flags that
 * checkReady combines with the admin check. Done posts the subject and member ids, and
 * editGroupChatHandler saves the new name locally and returns it to the caller.
 */
package com.allanix.allanix;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a group's subject and participant list. Group info is fetched from the server on every
 * create, and only the group admin gets editing controls. Participants live in the shared static
 * Allanix.PARTICIPANTS_LIST, which the launching screen clears before starting this activity.
 */
public class GroupChatEditActivity extends SherlockFragmentActivity {
    private static final String TAG = "GroupChatEditActivity";
    
    private ActionBar mActionBar;
    private InputMethodManager mInputMethodManager;
    private TextView mTitle;
    private EditText mSubjectEditText;
    private Button mAddParticipantsButton;
    private Button mDoneButton;
    private RelativeLayout mFooter;
    private ArrayList<HashMap<String, String>> mParticipantsList;
    private ParticipantsInfoEditSimpleAdapter mParticipantsSimpleAdapter;
    private ListView mParticipantsListView;
    /**
     * Created anew on each Add tap; its user-visible hint is what onOptionsItemSelected and
     * onSaveInstanceState read to tell whether the add panel is on screen.
     */
    private Fragment mParticipantsInfoAddFragment;
    /**
     * Set by the subject TextWatcher when the field is non-empty, and combined with
     * mIsParticipantsListReady in checkReady.
     */
    private boolean mIsSubjectReady = false;
    /**
     * Set by setParticipantsList when the shared list has at least
     * CommonUtilities.GROUP_CHAT_MIN_USERS entries; removeParticipant can lower it but never
     * raises it.
     */
    private boolean mIsParticipantsListReady = false;
    /**
     * Read only in onCreate from the saved state, to pick the title shown after re-creation.
     */
    private boolean mIsParticipantsFragmentShown;
    private String mGroupId;
    private String mMyUserId;
    /**
     * Stays null until the group info response arrives, so any admin comparison made before then
     * fails.
     */
    private String mAdminId;
    private String mAccessToken;
    
    /**
     * Handles the edit response. Any missing key throws JSONException: an error toast shows and
     * the activity stays open with no result set. On success the activity returns the new name to
     * the caller under "fb_name" with RESULT_OK.
     */
    final Handler editGroupChatHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                JSONObject mGroupChat = new JSONObject(message.obj.toString());                    
                // Unused fields are still read so a malformed response is rejected
                mGroupChat.getString("picture");
                mGroupChat.getString("group");
                String name = mGroupChat.getString("name");
                mGroupChat.getString("admin");
                mGroupChat.getString("fb_id");
                mGroupChat.getString("fb_name");
                String id = mGroupChat.getString("id");
                
                // The group is kept as a row in the users table keyed by the returned id, so its
                // display name is written into that row's fb_name column.
                ContentValues values = new ContentValues();
                values.put("fb_name", name);
                
                String where = "_id = ?";
                String[] whereArgs = {id};
                
                getContentResolver().update(
                        AllanixContentProvider.USERS_CONTENT_URI, 
                        values, 
                        where, 
                        whereArgs
                );
                
                Intent data = new Intent();
                data.putExtra("fb_name", name);
                setResult(RESULT_OK, data);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();
            }
        };
    };
    
    /**
     * Handles the group info response. It fills the subject field and refills the shared list with
     * the members (cleared first, so a re-created screen does not list them twice).
     */
    final Handler getGroupChatInfoHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                JSONObject mGroupChat = new JSONObject(message.obj.toString());
	    	
                Log.d(TAG, "groupChat: " + mGroupChat);
                
                mGroupChat.getString("picture");
                mGroupChat.getString("group");
                String name = mGroupChat.getString("name");
                mAdminId = mGroupChat.getString("admin");
                mGroupChat.getString("fb_id");
                mGroupChat.getString("fb_name");
                mGroupChat.getString("id");
                
                // Setting the text fires the TextWatcher and so checkReady; mAdminId is assigned
                // just above so that check compares against the fetched admin.
                mSubjectEditText.setText(name);
	    	
                String users = mGroupChat.getString("users");
                JSONArray mUsersArray = new JSONArray(users);
                Allanix.PARTICIPANTS_LIST.clear();
                
                // Every member needs id, fb_id, fb_name and picture; a member missing one throws
                // out of the loop, leaving only the earlier members in the list and skipping the
                // admin check and setParticipantsList.
                for (int i = 0; i < mUsersArray.length(); i++) {
                    HashMap<String, String> userMap = new HashMap<String, String>();
	    		
                    JSONObject userObject = mUsersArray.getJSONObject(i);
                    
                    String id_value = userObject.getString("id");
                    String fb_id_value = userObject.getString("fb_id");
                    String fb_name_value = userObject.getString("fb_name");
                    userObject.getString("picture");

                    userMap.put("_id", id_value);
                    userMap.put("fb_id", fb_id_value);
                    userMap.put("fb_name", fb_name_value);
                    
                    Allanix.PARTICIPANTS_LIST.add(userMap);
                }
                
                // Only the group admin may edit the subject and participants
                if (mMyUserId.equals(mAdminId)) {
                    mSubjectEditText.setEnabled(true);
                    mAddParticipantsButton.setVisibility(View.VISIBLE);
                    mFooter.setVisibility(View.VISIBLE);
                    mDoneButton.setVisibility(View.VISIBLE);
                } else {
                    mSubjectEditText.setEnabled(false);
                    mAddParticipantsButton.setVisibility(View.GONE);
                    mFooter.setVisibility(View.GONE);
                    mDoneButton.setVisibility(View.GONE);
                }
                
                // Runs after the admin branch because it re-evaluates the footer: with fewer
                // members than GROUP_CHAT_MIN_USERS it hides the footer the admin branch has just
                // shown.
                setParticipantsList(Allanix.PARTICIPANTS_LIST);
            } catch (JSONException e) {
                // On a parse error the screen keeps its onCreate state: the Add button stays
                // hidden and the participant list is not rebound.
                e.printStackTrace();
            }
	};
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Up first closes the add panel if it is showing; only when no panel is showing
            	// does it leave the screen.
            	if (mParticipantsInfoAddFragment != null) {
                    if (mParticipantsInfoAddFragment.getUserVisibleHint()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
                        mFragmentTransaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
                        // The hint is reset after the detach so that the next Up press finds the
                        // panel hidden and finishes the activity.
                        mFragmentTransaction.detach(mParticipantsInfoAddFragment).commit();
                        mTitle.setText(getString(R.string.group_chat));
                        mParticipantsInfoAddFragment.setUserVisibleHint(false);
                    } else {
                        // Clearing here stops the next group screen from starting with this
                        // group's members; the branch below leaves the list as it is.
                        Allanix.PARTICIPANTS_LIST.clear();
			finish();
                    }
            	} else {
                    finish();
                }
            	
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		if (mParticipantsInfoAddFragment != null) {
             if (mParticipantsInfoAddFragment.getUserVisibleHint()) {
                 outState.putBoolean("isParticipantsFragmentShown", true);
             } else {
                 outState.putBoolean("isParticipantsFragmentShown", false);
             }
    		} else {
                outState.putBoolean("isParticipantsFragmentShown", false);
    		}
    		
    		outState.putBoolean("isParticipantsFragmentShown", true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setContentView(R.layout.group_chat_creation);
		
        // Facebook SDK call that reports the app install in the background under the configured
        // application id.
        Settings.publishInstallAsync(this, getString(R.string.facebook_application_id));
        
        if (savedInstanceState != null) {
        		mIsParticipantsFragmentShown = savedInstanceState.getBoolean("isParticipantsFragmentShown");
        }
        
            
        SharedPreferences settings = getSharedPreferences("ALLANIX_PREFS", MODE_PRIVATE);
        mAccessToken = settings.getString("ACCESS_TOKEN", null);
        mMyUserId = settings.getString("UID", null);
            
        Bundle bundle = this.getIntent().getExtras();
        // Requires the launching intent to carry extras with the group id under "_id", as
        // GroupChatInfoFragment supplies; missing extras would throw here.
        mGroupId = bundle.getString("_id");
        
        Typeface.createFromAsset(this.getAssets(), "fonts/din_light.ttf");
        
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setIcon(R.drawable.ic_group_chat);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
				
				
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_custom, null);
        mTitle = (TextView) view.findViewById(R.id.title);
        
        // Keeps the title in step with the restored state: "add participants" when the saved flag
        // says the panel was on screen, otherwise the group chat title.
        if (!mIsParticipantsFragmentShown) {
            mTitle.setText(getString(R.string.group_chat));
		} else {
            mTitle.setText(getString(R.string.add_participants));
		}
        
        mActionBar.setCustomView(view);
        		
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				
        mActionBar.setDisplayHomeAsUpEnabled(true);
	mActionBar.setHomeButtonEnabled(true);
        
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        mSubjectEditText = (EditText) findViewById(R.id.subjectEditText);
        // An empty subject makes the footer INVISIBLE, which keeps its layout space; a non-empty
        // one lets checkReady decide between VISIBLE and GONE.
        mSubjectEditText.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mIsSubjectReady = true;
                    
                    checkReady();
		} else {
                    mIsSubjectReady = false;
                    mFooter.setVisibility(View.INVISIBLE);
		}
            }
	
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
       });
        
        mAddParticipantsButton = (Button) findViewById(R.id.addParticipantsButton);
        // Hidden until the group info response confirms the user is the admin.
        mAddParticipantsButton.setVisibility(View.GONE);
        mAddParticipantsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The keyboard is hidden first so it does not cover the panel that slides in over
            	// the whole content area.
            	mInputMethodManager.hideSoftInputFromWindow(mSubjectEditText.getWindowToken(), 0);    
                mParticipantsInfoAddFragment = new ParticipantsInfoAddFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
                mFragmentTransaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
                mFragmentTransaction.add(android.R.id.content, mParticipantsInfoAddFragment).commit();
                mTitle.setText(getString(R.string.add_participants));
            }
        });
        
        mFooter = (RelativeLayout) findViewById(R.id.footer);
        
        mDoneButton = (Button) findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The users payload starts with the caller's own id, followed by each
            	// participant's "_id" in list order; for example own id "7" and members "3" and
            	// "5" give ["7","3","5"].
            	String groupName = mSubjectEditText.getText().toString();
                Iterator<HashMap<String, String>> iterator = Allanix.PARTICIPANTS_LIST.iterator();
     
                JSONArray itemIdsJSONArray = new JSONArray();
             
                itemIdsJSONArray.put(mMyUserId);
             
                while(iterator.hasNext()) {
                    itemIdsJSONArray.put(iterator.next().get("_id"));
                }
             
                if (itemIdsJSONArray.length() > 0) {
                    editGroupChat(mGroupId, groupName, itemIdsJSONArray.toString());
                }
             }
        });

        // On re-creation the in-memory shared list is shown at once; the fetch below then replaces
        // it with the server's members.
        if (savedInstanceState != null) {
            setParticipantsList(Allanix.PARTICIPANTS_LIST);
        }
        
        // Runs on every create, so the subject and members always come fresh from the server,
        // whatever was restored.
        getGroupChatInfo();
		
    }

    /**
     * The footer is VISIBLE only when both flags are set and the user is the admin; for a
     * non-admin it is GONE, and otherwise it is INVISIBLE. Before the info response mAdminId is
     * null, so even a complete form gives GONE.
     */
    private void checkReady() {
    	if (mIsSubjectReady && mIsParticipantsListReady) {
            if (mMyUserId.equals(mAdminId)) {
    	        mFooter.setVisibility(View.VISIBLE);
            } else {
    	    	mFooter.setVisibility(View.GONE);
            }
        } else {
            mFooter.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Sends the token, group id, new subject and the JSON array of member ids as form parameters;
     * editGroupChatHandler handles the reply.
     */
    private void editGroupChat(String groupId, String subject, String participants) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(4);
        parameters.add(new BasicNameValuePair("access_token", mAccessToken));
        parameters.add(new BasicNameValuePair("group_id", groupId));
        parameters.add(new BasicNameValuePair("name", subject));
        parameters.add(new BasicNameValuePair("users", participants));
     
        JSONfunctions mJSONfunctions = new JSONfunctions();
        mJSONfunctions.execute("https://api.chatapp.example/edit_group", parameters, null, editGroupChatHandler);
    }
    
    /**
     * Requests the group by id with the stored access token; getGroupChatInfoHandler handles the
     * reply.
     */
    private void getGroupChatInfo() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(4);
        parameters.add(new BasicNameValuePair("access_token", mAccessToken));
        parameters.add(new BasicNameValuePair("group_id", mGroupId));
        
        JSONfunctions mJSONfunctions = new JSONfunctions();
        mJSONfunctions.execute("https://api.chatapp.example/get_group", parameters, null, getGroupChatInfoHandler);
    }
    
    /**
     * Binds Allanix.PARTICIPANTS_LIST directly rather than the argument, builds a fresh adapter on
     * each call, and resets the title and the add panel's visible hint.
     */
    void setParticipantsList(ArrayList<HashMap<String, String>> participantsList) {
        mTitle.setText(getString(R.string.group_chat));
	
        if (mParticipantsInfoAddFragment != null) {
            mParticipantsInfoAddFragment.setUserVisibleHint(false);
        }
        
        mParticipantsSimpleAdapter = new ParticipantsInfoEditSimpleAdapter(
            this, 
            Allanix.PARTICIPANTS_LIST,
            R.layout.participant_row,
            new String[] {}, new int[] {});
            
        mParticipantsListView = (ListView) findViewById(R.id.participantsList);
        mParticipantsListView.setAdapter(mParticipantsSimpleAdapter);
        mParticipantsListView.setEmptyView(findViewById(R.id.participantsListEmpty));
       
        // Only this path sets mIsParticipantsListReady; checkReady then still needs a non-empty
        // subject and admin rights before the footer becomes VISIBLE.
        if (Allanix.PARTICIPANTS_LIST.size() < CommonUtilities.GROUP_CHAT_MIN_USERS) {
            mIsParticipantsListReady = false;
            mFooter.setVisibility(View.INVISIBLE);
        } else {
            mIsParticipantsListReady = true;
            
            checkReady();
        }
    }
    
    /**
     * Removes by list position from the shared list, so position must be a valid index in it. The
     * ready flag is only lowered here, and the footer stays hidden until setParticipantsList runs
     * again.
     */
    void removeParticipant(int position) {
        Allanix.PARTICIPANTS_LIST.remove(position);
    
        if (Allanix.PARTICIPANTS_LIST.size() < CommonUtilities.GROUP_CHAT_MIN_USERS) {
            mIsParticipantsListReady = false;
            mFooter.setVisibility(View.INVISIBLE);
        }
    }
}
