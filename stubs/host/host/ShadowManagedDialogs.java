package host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side stand-in (test class path, registered in robolectric.properties): an activity's managed
 * dialogs (showDialog, dismissDialog, removeDialog) as a device runs them. Robolectric's own shadow
 * prepares a dialog only once, before the dialog has built its buttons; a device builds the dialog
 * when onCreateDialog has made it, and calls onPrepareDialog at every showDialog.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	private final Map<Integer, Dialog> dialogs = new HashMap<>();
	private Integer lastShown;

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
			if (d == null) {
				return false;
			}
			d.create();
			dialogs.put(id, d);
		}
		lastShown = id;
		ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", from(int.class, id), from(Dialog.class, d), from(Bundle.class, args));
		d.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			throw new IllegalArgumentException("no dialog with id " + id + " was shown");
		}
		d.dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog d = dialogs.remove(id);
		if (d != null) {
			d.dismiss();
		}
	}

	@Override
	public Integer getLastShownDialogId() {
		return lastShown;
	}

	@Override
	public Dialog getDialogById(int id) {
		return dialogs.get(id);
	}
}
