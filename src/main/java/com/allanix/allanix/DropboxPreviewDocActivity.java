package com.allanix.allanix;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows a Dropbox document from a direct link ("fileUrl") in a WebView, titled with "fileName".
 */
public class DropboxPreviewDocActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_doc);

		Bundle extras = getIntent().getExtras();
		String fileUrl = extras.getString("fileUrl");
		String fileName = extras.getString("fileName");

		setUpActionBar(this, fileName);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links and redirects stay in this WebView instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(fileUrl);
	}

	/**
	 * The preview screens' action bar: the file name and a back button. DropboxPreviewImageActivity uses it too.
	 */
	static void setUpActionBar(final SherlockActivity activity, String title) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.actionbar_custom_preview, null);
		((TextView) customView.findViewById(R.id.title)).setText(title);
		actionBar.setCustomView(customView);

		ImageButton backButton = (ImageButton) customView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
