package os.tools.smwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import os.tools.smwidgets.stubs.SMWidgetsLauncher;

/**
 * What the tests share: the free companion installed with scripts 3 (hello) and 7 (boot, run as
 * root), and the companion's and the launcher's part around SMWidgetsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CompanionSetup {
	static final String FREE = SMWidgetsLauncher.FREE;
	static final String PRO = "os.tools.scriptmanagerpro";
	
	Application app;
	
	@Before
	public void installFreeCompanion() {
		app = RuntimeEnvironment.getApplication();
		SMWidgetsLauncher.installCompanion(FREE, 100, "3:hello:0", "7:boot:1");
	}
	
	/** The paid edition is a purchase: only the tests install it. */
	void installPro(int versionCode) {
		SMWidgetsLauncher.installCompanion(PRO, versionCode, "3:hello:0", "7:boot:1");
	}
	
	SMWidgetsActivity start(Intent intent) {
		return Robolectric.buildActivity(SMWidgetsActivity.class, intent).setup().get();
	}
	
	/** Clicks a button and answers the picker it starts with reply; gives the picker's intent. */
	Intent clickAndReply(Activity activity, int button, Intent reply) {
		activity.findViewById(button).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, reply);
		return picker;
	}
	
	/**
	 * Delivers a broadcast to each receiver whose manifest filter matches it, data scheme included,
	 * as Android does; Robolectric's own delivery leaves the filters' data schemes out.
	 */
	void deliver(Intent intent) throws Exception {
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Answers the latest dialog with its button which (DialogInterface.BUTTON_POSITIVE or NEGATIVE). */
	static void answerDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	Intent pickScript(Activity activity, int button, String pack, long scriptId, int flags) {
		activity.findViewById(button).performClick();
		return SMWidgetsLauncher.answerScriptPicker(activity, pack, scriptId, flags);
	}
}
