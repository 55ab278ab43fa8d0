package com.allanix.allanix;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group chat from a subject and a participant list. The picks live in the shared static
 * Allanix.PARTICIPANTS_LIST (without the current user, so ParticipantsFragment can preselect them);
 * the list on screen is the current user's own row followed by the picks.
 */
public class GroupChatCreationActivity extends SherlockFragmentActivity {
	private static final String TAG = "GroupChatCreationActivity";

	private InputMethodManager mInputMethodManager;
	private TextView mTitle;
	private EditText mSubjectEditText;
	private Button mDoneButton;
	private RelativeLayout mFooter;
	private ListView mParticipantsListView;
	private Fragment mParticipantsFragment;
	// Own row first, then the picks. The adapter's positions are positions in this list.
	private ArrayList<HashMap<String, String>> mParticipantsList = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> mMyUserMap = new HashMap<String, String>();
	private String mMyUserId;
	private String mAccessToken;

	/**
	 * Handles the create_group reply: the group object, or {"error":{"code","message"}}. The group
	 * is stored as a users row with an empty fb_id, which is how the app tells groups from users.
	 */
	final Handler createGroupChatHandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				JSONObject reply = new JSONObject(message.obj.toString());

				if (reply.has("error")) {
					showToast(reply.getJSONObject("error").getString("message"));
					mDoneButton.setEnabled(true);
					return;
				}

				String id = reply.getString("id");
				String name = reply.getString("name");

				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("fb_id", "");
				values.put("fb_name", name);
				values.put("chat_on", CommonUtilities.ALLANIX);
				getContentResolver().insert(AllanixContentProvider.USERS_CONTENT_URI, values);

				Intent intentChatActivity = new Intent(GroupChatCreationActivity.this, ChatActivity.class);
				Bundle b = new Bundle();
				b.putString("conversation_id", id);
				b.putString("_id", id);
				b.putString("fb_id", "");
				b.putString("fb_name", name);
				b.putInt("chat_on", CommonUtilities.ALLANIX);
				intentChatActivity.putExtras(b);

				Allanix.PARTICIPANTS_LIST.clear();
				startActivity(intentChatActivity);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(getString(R.string.an_error_occurred));
				mDoneButton.setEnabled(true);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes the picker when it is open, otherwise it leaves the screen.
				if (mParticipantsFragment != null && mParticipantsFragment.getUserVisibleHint()) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.slide_up_from_top);
					transaction.detach(mParticipantsFragment).commit();
					mParticipantsFragment.setUserVisibleHint(false);
					mTitle.setText(getString(R.string.group_chat));
				} else {
					Allanix.PARTICIPANTS_LIST.clear();
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_chat_creation);

		// A new group starts with no picks; a re-created screen keeps them.
		if (savedInstanceState == null) {
			Allanix.PARTICIPANTS_LIST.clear();
		}

		SharedPreferences settings = getSharedPreferences("ALLANIX_PREFS", MODE_PRIVATE);
		mAccessToken = settings.getString("ACCESS_TOKEN", null);
		mMyUserId = settings.getString("UID", null);
		mMyUserMap.put("_id", mMyUserId);
		mMyUserMap.put("fb_id", settings.getString("fb_id", ""));
		mMyUserMap.put("fb_name", settings.getString("fb_name", ""));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setIcon(R.drawable.ic_group_chat);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.actionbar_custom, null);
		mTitle = (TextView) view.findViewById(R.id.title);
		mTitle.setText(getString(R.string.group_chat));
		actionBar.setCustomView(view);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mFooter = (RelativeLayout) findViewById(R.id.footer);

		mSubjectEditText = (EditText) findViewById(R.id.subjectEditText);
		mSubjectEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				checkReady();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		Button addParticipantsButton = (Button) findViewById(R.id.addParticipantsButton);
		addParticipantsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(mSubjectEditText.getWindowToken(), 0);
				mParticipantsFragment = new ParticipantsFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_down_from_top, R.anim.slide_down_from_bottom);
				transaction.add(android.R.id.content, mParticipantsFragment).commit();
				mTitle.setText(getString(R.string.add_participants));
			}
		});

		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The creator's id goes first, followed by each pick's "_id".
				JSONArray usersJSONArray = new JSONArray();
				usersJSONArray.put(mMyUserId);
				for (HashMap<String, String> participant : Allanix.PARTICIPANTS_LIST) {
					usersJSONArray.put(participant.get("_id"));
				}
				// Disabled until the reply, so a double tap creates one group only.
				mDoneButton.setEnabled(false);
				createGroupChat(mSubjectEditText.getText().toString(), usersJSONArray.toString());
			}
		});

		setParticipantsList(Allanix.PARTICIPANTS_LIST);
	}

	/**
	 * Done is shown only with a non-empty subject and at least GROUP_CHAT_MIN_USERS participants,
	 * the current user included.
	 */
	private void checkReady() {
		boolean ready = mSubjectEditText.getText().length() > 0
				&& mParticipantsList.size() >= CommonUtilities.GROUP_CHAT_MIN_USERS;
		mFooter.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
		mDoneButton.setEnabled(ready);
	}

	private void createGroupChat(String subject, String participants) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(3);
		parameters.add(new BasicNameValuePair("access_token", mAccessToken));
		parameters.add(new BasicNameValuePair("name", subject));
		parameters.add(new BasicNameValuePair("users", participants));

		JSONfunctions mJSONfunctions = new JSONfunctions();
		mJSONfunctions.execute(CommonUtilities.API_SERVER_URL + "create_group", parameters, null, createGroupChatHandler);
	}

	/**
	 * Called by ParticipantsFragment when its action mode closes, with the picks (the current user
	 * is not among them). Restores the title and shows the own row followed by the picks.
	 */
	void setParticipantsList(ArrayList<HashMap<String, String>> participantsList) {
		mTitle.setText(getString(R.string.group_chat));

		if (mParticipantsFragment != null) {
			mParticipantsFragment.setUserVisibleHint(false);
		}

		mParticipantsList = new ArrayList<HashMap<String, String>>();
		mParticipantsList.add(mMyUserMap);
		for (HashMap<String, String> participant : participantsList) {
			if (!mMyUserMap.equals(participant)) {
				mParticipantsList.add(participant);
			}
		}

		ParticipantsSimpleAdapter2 adapter = new ParticipantsSimpleAdapter2(
				this,
				mParticipantsList,
				mMyUserId,
				R.layout.participant_row,
				new String[] {}, new int[] {});

		mParticipantsListView = (ListView) findViewById(R.id.participantsList);
		mParticipantsListView.setAdapter(adapter);
		mParticipantsListView.setEmptyView(findViewById(R.id.participantsListEmpty));

		checkReady();
	}

	/**
	 * Called by ParticipantsSimpleAdapter2 with the participant's position in its unfiltered list,
	 * which is a position in mParticipantsList.
	 */
	void removeParticipant(int position) {
		HashMap<String, String> participant = mParticipantsList.remove(position);
		Allanix.PARTICIPANTS_LIST.remove(participant);

		checkReady();
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
