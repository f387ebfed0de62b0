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
 * Host-side stand-in (test class path, registered in robolectric.properties): an activity's
 * managed dialogs (showDialog) as Android keeps them. Robolectric's ShadowActivity prepared a
 * dialog (onPrepareDialog) before creating its views, so a preparation that sets a button's label
 * failed, and only at its first showing, so a dialog shown again kept its first message. Android
 * creates the dialog with its views once, then prepares it before every showing, as this does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Bundle.class, args));
			if (d == null)
				return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
		d.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d == null)
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
		d.dismiss();
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog d = dialogs.remove(id);
		if (d != null)
			d.dismiss();
	}

	@Override
	public Dialog getDialogById(int id) {
		return dialogs.get(id);
	}
}
