/*
 * Plays the home screen's side of adding a shortcut: each test starts SMWidgetsActivity with
 * ACTION_CREATE_SHORTCUT, presses one kind button, answers the picker or dialog that button leads
 * to through the CompanionSetup helpers, then presses OK and checks the returned target intent,
 * name and icon. Icons are judged by their centre pixel against the colour constants, and the
 * preview by pixel comparison. Tests that need the paid edition call installPro before shortcut(),
 * and the last tests check the start-up rules: companion versions, store pages and refused
 * actions.
 */
package os.tools.smwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import os.tools.smwidgets.stubs.MediaStoreProvider;

/** SMWidgetsActivity started by the launcher for ACTION_CREATE_SHORTCUT. */
public class ShortcutTest extends CompanionSetup {
	/**
	 * Centre-pixel colours the tests expect: IDLE for a script run directly, YELLOW once the paid
	 * edition's dialog sets it to run in the background, FOLDER for a folder shortcut; WidgetTest
	 * reuses IDLE and YELLOW.
	 */
	static final int IDLE = 0xFF90CAF9, YELLOW = 0xFFFFD54F, FOLDER = 0xFFF59E2B;
	
	SMWidgetsActivity shortcut() {
		// setup() takes the activity through create, start and resume, so its buttons can be
		// clicked as soon as this returns.
		return start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
	}
	
	/** Presses OK; gives the shortcut's target intent, and the result in result[0]. */
	static Intent accept(Activity activity, Intent[] result) {
		activity.findViewById(R.id.ok).performClick();
		// The whole result is kept for the caller because the name and icon are extras of it,
		// while the return value is only the EXTRA_SHORTCUT_INTENT nested inside.
		result[0] = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return result[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}
	
	static int centre(Bitmap bmp) {
		// One pixel stands for the icon's colour; for the default 48-pixel icon it is read at (24,
		// 24).
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}
	
	static Bitmap preview(Activity activity) {
		// Each call reads the drawable shown at that moment, so iconEditing takes a fresh preview
		// after every change.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
	}
	
	@Test
	public void oneScriptShortcutRunsTheScript() {
		SMWidgetsActivity activity = shortcut();
		// Script 3 is "hello" with flags 0 in CompanionSetup's install, so the free edition
		// answers and no dialog should follow.
		Intent picker = pickScript(activity, R.id.addonescriptshortcut, FREE, 3, 0);
		assertEquals("os.devwom.smanager.ACTION_SELECT_SCRIPT", picker.getAction());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
		
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals("os.devwom.smanager.ACTION_SCRIPTID_RUN", target.getAction());
		assertEquals("scriptid://scriptid/id/3", target.getDataString());
		assertEquals("hello", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(IDLE, centre((Bitmap) result[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void scriptTheCompanionNoLongerHasIsNamedRemoved() {
		SMWidgetsActivity activity = shortcut();
		// Only ids 3 and 7 are installed, so id 99 has no alias and the name field shows REMOVED.
		pickScript(activity, R.id.addonescriptshortcut, FREE, 99, 0);
		assertEquals("REMOVED", ((EditText) activity.findViewById(R.id.name)).getText().toString());
	}
	
	@Test
	public void backgroundDialogOfThePaidEdition() {
		// Version 81 gets the dialog with a check box; paidEditionBelow81OffersNoHideOutput covers
		// 80.
		installPro(81);
		SMWidgetsActivity activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, PRO, 7, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView()).setChecked(true);
		// The check box, the dialog's only custom view, is ticked before the positive answer, so
		// the target carries hideOutput set to true.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent target = accept(activity, new Intent[1]);
		// A background run targets the add-on's own ACTION_SHORTCUT_RUN instead of the companion's
		// run action.
		assertEquals("os.devwom.smwidgets.ACTION_SHORTCUT_RUN", target.getAction());
		assertTrue(target.getBooleanExtra("hideOutput", false));
		assertEquals(YELLOW, centre(preview(activity)));
		
		// Second pass: a negative answer keeps the companion's direct run action, and the name is
		// script 7's alias.
		activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, PRO, 7, 1);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		target = accept(activity, new Intent[1]);
		assertEquals("os.devwom.smanager.ACTION_SCRIPTID_RUN", target.getAction());
		assertEquals("boot", ((EditText) activity.findViewById(R.id.name)).getText().toString());
	}
	
	@Test
	public void paidEditionBelow81OffersNoHideOutput() {
		installPro(80);
		SMWidgetsActivity activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, PRO, 3, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Below version 81 the dialog has no custom view, and even a positive answer puts no
		// hideOutput extra on the target.
		assertNull(shadowOf(dialog).getView());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent target = accept(activity, new Intent[1]);
		assertEquals("os.devwom.smwidgets.ACTION_SHORTCUT_RUN", target.getAction());
		assertFalse(target.hasExtra("hideOutput"));
	}
	
	@Test
	public void multiScriptShortcutNamesEachScript() {
		SMWidgetsActivity activity = shortcut();
		// The multi-select reply lists ids joined by ';': 3 and 7 exist, 9 does not.
		Intent picker = clickAndReply(activity, R.id.addmultiscriptshortcut, new Intent().putExtra("package", FREE).putExtra("result", "3;7;9"));
		assertEquals("os.devwom.smanager.ACTION_MULTISELECT_SCRIPT", picker.getAction());
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals("os.devwom.smanager.SELECT_FROM_SCRIPTS", target.getAction());
		assertEquals("3;7;9", target.getStringExtra("scripts"));
		// One alias per line in the order of the ids, and REMOVED for the unknown 9.
		assertEquals("hello\nboot\nREMOVED", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
	
	@Test
	public void folderShortcutOpensTheFolder() {
		SMWidgetsActivity activity = shortcut();
		Intent picker = clickAndReply(activity, R.id.foldershortcut, new Intent().setData(Uri.parse("file:///sdcard/work")));
		assertEquals("os.devwom.smanager.PICK_DIRECTORY", picker.getAction());
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals("file:///sdcard/work", target.getDataString());
		// The name is the folder's last path segment: /sdcard/work gives "work".
		assertEquals("work", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(FOLDER, centre((Bitmap) result[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)));
		
		activity = shortcut();
		// The root has no last segment, so the name falls back to "/".
		clickAndReply(activity, R.id.foldershortcut, new Intent().setData(Uri.parse("file:///")));
		assertEquals("/", ((EditText) activity.findViewById(R.id.name)).getText().toString());
	}
	
	@Test
	public void terminalShortcutOfTheFreeEditionStartsAShell() {
		SMWidgetsActivity activity = shortcut();
		// With only the free edition, this button starts no picker and only shows a toast about
		// the paid edition.
		activity.findViewById(R.id.addterminalshortcut).performClick();
		assertEquals(activity.getString(R.string.proversionalsoallowsselectstartdirectory), ShadowToast.getTextOfLatestToast());
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals("shell:", target.getDataString());
		// With no directory the data is just "shell:" and the name "shell$"; the paid-edition test
		// below gives "shell:/sdcard/work" and "work$".
		assertEquals("shell$", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
	
	@Test
	public void terminalShortcutOfThePaidEditionStartsInAPickedDirectory() {
		installPro(81);
		SMWidgetsActivity activity = shortcut();
		Intent picker = clickAndReply(activity, R.id.addterminalshortcut, new Intent().setData(Uri.parse("file:///sdcard/work")));
		assertEquals("os.devwom.smanager.PICK_DIRECTORY", picker.getAction());
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals("shell:/sdcard/work", target.getDataString());
		assertEquals("work$", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
	
	@Test
	public void remoteConnectionShortcutOpensThePickedUri() {
		Bitmap plugin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		plugin.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		plugin.compress(Bitmap.CompressFormat.PNG, 100, png);
		Bundle data = new Bundle();
		data.putStringArrayList("PLUGINS", new ArrayList<>(Arrays.asList("ssh")));
		data.putByteArray("ssh", png.toByteArray());
		data.putStringArrayList("ssh_NAMES", new ArrayList<>(Arrays.asList("box", "nas")));
		data.putStringArrayList("ssh_URIS", new ArrayList<>(Arrays.asList("ssh://me@box", "ssh://me@nas")));
		
		SMWidgetsActivity activity = shortcut();
		Intent picker = clickAndReply(activity, R.id.addremoteshortcut, new Intent().putExtra("data", data));
		assertEquals("os.devwom.smanager.GET_CONNECTIONS", picker.getAction());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Index 1 is the second connection; the adapter builds its row with a throwaway
		// FrameLayout as parent.
		View row = shadowOf(dialog).getAdapter().getView(1, null, new android.widget.FrameLayout(activity));
		assertEquals("nas", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("ssh://me@nas", ((TextView) row.findViewById(R.id.coninfo)).getText().toString());
		// The list row shows the 64-pixel plug-in icon 22 pixels wide.
		assertEquals(22, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
		
		shadowOf(dialog).clickOnItem(1);
		Intent[] result = new Intent[1];
		Intent target = accept(activity, result);
		assertEquals("os.devwom.smanager.OPEN_URI", target.getAction());
		assertEquals("ssh://me@nas", target.getDataString());
		assertEquals("nas", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut icon is the plug-in's red image, not a drawn colour.
		assertEquals(Color.RED, centre((Bitmap) result[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)));
	}
	
	@Test
	public void iconEditing() throws Exception {
		SMWidgetsActivity activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, FREE, 3, 0);
		TextView size = activity.findViewById(R.id.size);
		assertEquals("48", size.getText().toString());
		
		// zoom: the controls' buttons are zoom out, then zoom in; never below 12
		ViewGroup zoom = activity.findViewById(R.id.zoomControls);
		// Child 1 zooms in by one step: size 48 becomes 49, and the preview's width follows the
		// size.
		zoom.getChildAt(1).performClick();
		assertEquals("49", size.getText().toString());
		assertEquals(49, preview(activity).getWidth());
		// Forty steps down from 49 would pass 12; the size stops there.
		for (int i = 0; i < 40; i++)
			zoom.getChildAt(0).performClick();
		assertEquals("12", size.getText().toString());
		
		// the name drawn onto the icon, redrawn as it is edited, gone when unticked
		zoom.getChildAt(1).performClick();
		// Together with the click above, 36 steps take 12 back to 48, so the name is drawn on a
		// full-size icon.
		for (int i = 0; i < 35; i++)
			zoom.getChildAt(1).performClick();
		Bitmap plain = preview(activity);
		((CheckBox) activity.findViewById(R.id.overlapname)).setChecked(true);
		Bitmap named = preview(activity);
		// sameAs compares pixels: ticking overlapname must change the preview.
		assertFalse(plain.sameAs(named));
		((EditText) activity.findViewById(R.id.name)).setText("hello world");
		assertFalse(named.sameAs(preview(activity)));
		((CheckBox) activity.findViewById(R.id.overlapname)).setChecked(false);
		// Unticking gives pixels identical to the plain preview, so drawing the name leaves the
		// base image untouched.
		assertTrue(plain.sameAs(preview(activity)));
		
		// a picked image larger than 128 becomes a 128 icon, whether a file or a media store URI
		Bitmap picture = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		File file = new File(activity.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The icon button starts an ACTION_CHOOSER, answered here with the file's URI.
		Intent chooser = clickAndReply(activity, R.id.selecticon, new Intent().setData(Uri.fromFile(file)));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// BaseBitmap is read by reflection because nothing else exposes it; a height of 128 from
		// the 150-high picture shows the 128 limit was applied.
		assertEquals(128, ((Bitmap) ReflectionHelpers.getField(activity, "BaseBitmap")).getHeight());
		assertEquals(Color.MAGENTA, centre(preview(activity)));
		
		// The provider is registered under the "media" authority so that the inserted row's URI
		// resolves and its DATA column leads back to the same file.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, file.getPath());
		Uri content = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		// A new activity starts from the default icon, so the MAGENTA checked at the end can only
		// come from the content URI pick.
		activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, FREE, 3, 0);
		clickAndReply(activity, R.id.selecticon, new Intent().setData(content));
		// a file that is no image decodes to null, as on Android, and keeps the icon
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(activity.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no image".getBytes());
		}
		clickAndReply(activity, R.id.selecticon, new Intent().setData(Uri.fromFile(text)));
		Intent[] result = new Intent[1];
		accept(activity, result);
		Bitmap icon = result[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(Color.MAGENTA, centre(icon));
	}
	
	@Test
	public void okReturnsTheEditedNameAndCancelReturnsNothing() {
		SMWidgetsActivity activity = shortcut();
		pickScript(activity, R.id.addonescriptshortcut, FREE, 3, 0);
		((EditText) activity.findViewById(R.id.name)).setText("edited");
		Intent[] result = new Intent[1];
		accept(activity, result);
		assertEquals("edited", result[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(activity.isFinishing());
		
		activity = shortcut();
		// Cancel needs no pick and still finishes, returning RESULT_CANCELED.
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void startWithoutARecentCompanionOpensItsStorePage() {
		// With no companion at all the activity finishes and opens the free edition's store page.
		shadowOf(app.getPackageManager()).removePackage(FREE);
		SMWidgetsActivity activity = shortcut();
		assertEquals(activity.getString(R.string.lastversionneeded), ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=os.tools.scriptmanager", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void storeCheckVersionRule() {
		// The free edition is removed, so version 43 of the paid edition is the only companion; it
		// counts as too old and sends to the paid edition's store page, while 44 is accepted.
		installPro(43);
		shadowOf(app.getPackageManager()).removePackage(FREE);
		SMWidgetsActivity activity = shortcut();
		assertEquals("market://details?id=os.tools.scriptmanagerpro", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
		
		installPro(44);
		activity = shortcut();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// In shortcut mode the remote-connection button shows and the widget button is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addremoteshortcut).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.addonescriptwidget).getVisibility());
	}
	
	@Test(expected = RuntimeException.class)
	public void otherLaunchActionsAreRefused() {
		try {
			start(new Intent(Intent.ACTION_MAIN));
		} catch (RuntimeException e) {
			assertEquals("UA:" + Intent.ACTION_MAIN, e.getMessage());
			throw e;
		}
	}
}
