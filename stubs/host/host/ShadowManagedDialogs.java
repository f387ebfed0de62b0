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
 * ShadowActivity prepares a managed dialog (onPrepareDialog) only when it creates it, so a dialog
 * shown again kept the message of its first showing. Android prepares it before every showing, as
 * this does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = getDialogById(id);
		if (d != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
