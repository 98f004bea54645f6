/*
 * Launcher: does the home screen's and the companion's part, and no more, so that the add-on runs
 * under Robolectric, its host here. It installs the companion's free edition, fills the stand-in
 * script list, starts SMWidgetsActivity for a shortcut or for a widget it first creates, presses the
 * one-script button, answers the picker as the free companion does with the first script, presses OK
 * for a shortcut and prints what came back. Run as the README says, e.g.
 * mvn -q test -Dtest=SMWidgetsLauncher -Dlaunch="shortcut 3:hello:0 7:boot:1"
 * (each script is id:alias:flags; flags 1 runs it as root).
 */
package os.tools.smwidgets.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import os.tools.smwidgets.R;
import os.tools.smwidgets.SMWidgetProvider;
import os.tools.smwidgets.SMWidgetsActivity;

@RunWith(RobolectricTestRunner.class)
public class SMWidgetsLauncher {
	public static final String FREE = "os.tools.scriptmanager";
	
	/** Installs an edition of the companion at versionCode with its scripts, each id:alias:flags. */
	public static void installCompanion(String pack, int versionCode, String... scripts) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
		
		String authority = pack + ".dataprovider";
		CompanionScriptsProvider provider = Robolectric.setupContentProvider(CompanionScriptsProvider.class, authority);
		for (String script : scripts) {
			String[] f = script.split(":");
			ContentValues row = new ContentValues();
			row.put("id", Long.parseLong(f[0]));
			row.put("name", f[1] + ".sh");
			row.put("alias", f[1]);
			row.put("flags", Integer.parseInt(f[2]));
			provider.insert(Uri.parse("content://" + authority + "/Scripts"), row);
		}
	}
	
	/** Answers the one-script picker that activity started, as the companion does; gives the picker. */
	public static Intent answerScriptPicker(Activity activity, String pack, long scriptId, int flags) {
		ShadowActivity shadow = shadowOf(activity);
		Intent picker = shadow.getNextStartedActivity();
		shadow.receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("package", pack).putExtra("scriptId", scriptId).putExtra("flags", flags));
		return picker;
	}
	
	@Test
	public void launch() {
		String[] args = System.getProperty("launch", "shortcut 3:hello:0").trim().split("\\s+");
		String[] scripts = java.util.Arrays.copyOfRange(args, 1, args.length);
		installCompanion(FREE, 100, scripts);
		long scriptId = Long.parseLong(scripts[0].split(":")[0]);
		
		if (args[0].equals("widget")) {
			AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
			int widgetId = shadowOf(manager).createWidget(SMWidgetProvider.class, R.layout.appwidget_provider);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			SMWidgetsActivity activity = Robolectric.buildActivity(SMWidgetsActivity.class, configure).setup().get();
			activity.findViewById(R.id.addonescriptwidget).performClick();
			answerScriptPicker(activity, FREE, scriptId, 0);
			TextView text = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.appwidget_text);
			System.out.println("widget " + widgetId + ": result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
					+ ", text \"" + text.getText() + "\"");
		} else {
			SMWidgetsActivity activity = Robolectric.buildActivity(SMWidgetsActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
			activity.findViewById(R.id.addonescriptshortcut).performClick();
			answerScriptPicker(activity, FREE, scriptId, 0);
			activity.findViewById(R.id.ok).performClick();
			Intent result = shadowOf(activity).getResultIntent();
			Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			System.out.println("shortcut \"" + result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\": " + target.getAction()
					+ " " + target.getData() + ", icon " + icon.getWidth() + "x" + icon.getHeight());
		}
	}
}
