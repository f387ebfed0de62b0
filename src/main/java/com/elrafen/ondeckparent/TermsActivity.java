/*
 * Shows the bundled terms page in a WebView and returns the user's answer to the caller. accept
 * and decline both finish with RESULT_OK and an "agreed" boolean extra, which
 * LoginActivity.onActivityResult reads. Leaving with Back returns no data.
 */
package com.elrafen.ondeckparent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class TermsActivity extends Activity implements View.OnKeyListener {
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			
			setContentView(R.layout.terms);
			
			
			WebView terms = (WebView) findViewById(R.id.terms_webview);
			
			terms.loadUrl("file:///android_asset/terms.html");
			
		}
	
	// from OnKeyListener
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Returns false, so every key keeps its default handling.
			return false;
		}
	
	public void decline(View v) {
		Intent rv = new Intent();
		rv.putExtra("agreed", false);
		setResult(RESULT_OK, rv);
		finish();
		
	}
	
	public void accept(View v) {
		Intent rv = new Intent();
		rv.putExtra("agreed", true);
		setResult(RESULT_OK, rv);
		finish();
	}
	
	
	
}
