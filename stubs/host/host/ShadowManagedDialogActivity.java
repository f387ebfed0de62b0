/*
 * Managed dialogs live only in this map and are never saved or restored with the activity's state,
 * unlike Activity, which keeps them across a state restore.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host-side stand-in (test class path, registered in robolectric.properties): Robolectric's own
 * showDialog hands onPrepareDialog a dialog whose onCreate has not run (an AlertDialog has no
 * buttons yet) and prepares it at its first showing only. This shadow shows managed dialogs as a
 * device does: each id's dialog is made and created once, then prepared before every showing.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Bundle.class, args));
			if (d == null) {
				return false;
			}
			d.create();
			dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
		d.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
		}
		d.dismiss();
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog d = dialogs.remove(id);
		if (d != null) {
			d.dismiss();
		}
	}
}
