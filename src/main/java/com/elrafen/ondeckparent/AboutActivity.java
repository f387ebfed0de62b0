/*
 * Shows the bundled about.html asset in a WebView and closes when the back key arrives through
 * onKey or when back(View) is invoked.
 */
package com.elrafen.ondeckparent;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class AboutActivity extends Activity implements View.OnKeyListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((WebView)findViewById(R.id.about_web_view)).loadUrl("file:///android_asset/about.html");
    }



    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes only the back key; every other key returns false and goes on to
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * Takes a View so it matches the signature of a layout click handler.
     */
    public void back(View v) {
        finish();
    }
}
