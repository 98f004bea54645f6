/*
 * Listens for package removals and, when a Script Manager edition goes away and neither edition
 * remains installed, shows a reminder toast and opens the system uninstall screen for this add-on.
 */
package os.tools.smwidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class onBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_WIDGET_EXECUTED = "os.devwom.smwidgets.ACTION_WIDGET_EXECUTED";
	public static final String ACTION_SHORTCUT_RUN = "os.devwom.smwidgets.ACTION_SHORTCUT_RUN";
	private static final String ACTION_WIDGET_RUN = "os.devwom.smwidgets.ACTION_WIDGET_RUN";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// The removed package's name is the scheme-specific part of the broadcast's package:
			// data URI.
			String paquete = intent.getData().getSchemeSpecificPart();
			if (paquete.equals("os.tools.scriptmanager") || paquete.equals("os.tools.scriptmanagerpro")) {
				// Once no Script Manager edition is left, offer to uninstall this add-on too
				if (!SMWidgetsActivity.isSMInstalled(context)) {
					Toast.makeText(context, R.string.dontforgetuninstall,
							Toast.LENGTH_LONG).show();
					Uri uri = Uri.parse("package:os.tools.smwidgets");
					Intent intentDelete = new Intent(
							Intent.ACTION_DELETE, uri);
					// NEW_TASK is needed because the activity is started from a receiver's context
					// rather than from an activity.
					intentDelete
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentDelete);
				}
			}
		}
	}

}
