package host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host-side stand-in (test class path, registered in robolectric.properties): Robolectric's
 * ShadowActivity calls onPrepareDialog only when showDialog creates the managed dialog; a device
 * calls it on every showDialog, so a message dialog shown again carries its new text.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog shown = getDialogById(id);
		if (shown != null) {
			if (args == null) {
				ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, shown));
			} else {
				ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, shown), ClassParameter.from(Bundle.class, args));
			}
		}
		return super.showDialog(id, args);
	}
}
