/*
 * Drives TermsActivity under Robolectric and checks the result it finishes with for each button.
 * pressButton builds a fresh activity on every call, clicks the button whose label matches, and
 * requires the activity to be finishing. Both answers come back as RESULT_OK, so only the "agreed"
 * extra tells them apart.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    private ShadowActivity pressButton(String label) {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The button row is taken as the child at index 1 of the web view's parent; if the layout
        // moves it, this cast or the Button casts below fail.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup)
                terms.findViewById(R.id.terms_webview).getParent()).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(label)) b.performClick();
        }
        assertTrue(terms.isFinishing());
        return shadowOf(terms);
    }

    @Test
    public void acceptAndDeclineReturnTheAnswer() {
        ShadowActivity accepted = pressButton("Accept");
        assertEquals(Activity.RESULT_OK, accepted.getResultCode());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by accident.
        assertTrue(accepted.getResultIntent().getBooleanExtra("agreed", false));

        ShadowActivity declined = pressButton("Decline");
        assertEquals(Activity.RESULT_OK, declined.getResultCode());
        assertFalse(declined.getResultIntent().getBooleanExtra("agreed", true));
    }
}
