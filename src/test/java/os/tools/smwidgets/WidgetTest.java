/*
 * Configures and runs an app widget end to end: before each test a widget is created in the shadow
 * AppWidgetManager, then SMWidgetsActivity is started for ACTION_APPWIDGET_CONFIGURE with its id
 * and a script is picked. Tests read the row SMWidgetDB stores for that id and the views
 * SMWidgetProvider draws for it. Clicks on the widget and broadcasts sent through
 * CompanionSetup.deliver then check which intent a run starts and how the text and the background
 * colour change until a result arrives.
 */
package os.tools.smwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The widget configured by SMWidgetsActivity and drawn by SMWidgetProvider. */
public class WidgetTest extends CompanionSetup {
	/**
	 * RUNNING is the background's centre colour while a background run is under way.
	 */
	static final int IDLE = ShortcutTest.IDLE, YELLOW = ShortcutTest.YELLOW, RUNNING = 0xFF81C784;
	
	AppWidgetManager manager;
	int widgetId;
	
	@Before
	public void createWidget() {
		manager = AppWidgetManager.getInstance(app);
		// A new widget id for each test; every helper below reads the views of this id.
		widgetId = shadowOf(manager).createWidget(SMWidgetProvider.class, R.layout.appwidget_provider);
	}
	
	SMWidgetsActivity configure(long scriptId, int flags) {
		SMWidgetsActivity activity = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		// Flags 0 is answered as the free edition and any other value as the paid one, so a test
		// passing 1 must call installPro first.
		pickScript(activity, R.id.addonescriptwidget, flags == 0 ? FREE : PRO, scriptId, flags);
		return activity;
	}
	
	String text(int id) {
		// The view is looked up again on each call, so it reflects the provider's latest update.
		return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(id)).getText().toString();
	}
	
	int background() {
		ImageView bg = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.appwidget_bg);
		return ShortcutTest.centre(((BitmapDrawable) bg.getDrawable()).getBitmap());
	}
	
	void click() {
		shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetlayout).performClick();
		// Idling the main looper runs the work the click posted before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void oneScriptWidgetIsStoredAndDrawn() {
		SMWidgetsActivity activity = configure(3, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		assertEquals("hello", SMWidgetDB.getWidget(app, widgetId).script.getAlias());
		// The text is the alias after a prefix: "> " for a direct run, "# " for a background one.
		assertEquals("> hello", text(R.id.appwidget_text));
		assertEquals(IDLE, background());
		
		click();
		Intent run = shadowOf(app).getNextStartedActivity();
		assertEquals(SMWidgetProvider.ACTION_SCRIPTID_RUN, run.getAction());
		assertEquals("scriptid://scriptid/id/3", run.getDataString());
	}
	
	@Test
	public void paidEditionsDialogDecidesBackground() {
		installPro(81);
		configure(7, 1);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SMWidgetDB.getWidget(app, widgetId).isBackground());
		assertEquals("# boot", text(R.id.appwidget_text));
		assertEquals(YELLOW, background());
		
		// Configuring the same id again replaces its row: the stored flag changes and one row
		// remains.
		configure(7, 1);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(false, SMWidgetDB.getWidget(app, widgetId).isBackground());
		Cursor rows = new SMWidgetDB(app).getReadableDatabase().rawQuery("SELECT * FROM Widgets WHERE id = ?", new String[] { "" + widgetId });
		assertEquals(1, rows.getCount());
		rows.close();
	}
	
	@Test
	public void configureWithoutAWidgetIdEnds() {
		// Without a widget id the activity finishes cancelled, yet widget mode has already chosen
		// which buttons to show.
		SMWidgetsActivity activity = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addonescriptwidget).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.addonescriptshortcut).getVisibility());
	}
	
	@Test
	public void backgroundRunShowsTheRunningLookUntilTheResult() throws Exception {
		installPro(81);
		configure(3, 1);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		click();
		Intent run = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("scriptid://widget/id/" + widgetId + "/3", run.getDataString());
		deliver(run);
		// While running, the main text is emptied and the alias moves to the running text.
		assertEquals("", text(R.id.appwidget_text));
		assertEquals("> hello", text(R.id.appwidget_text_running));
		assertEquals(RUNNING, background());
		
		// A "running" result only warns with a toast; the running look stays.
		SMWidgetProvider.notifyResult(app, widgetId, "running");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.widgetalreadyrunning), ShadowToast.getTextOfLatestToast());
		assertEquals(RUNNING, background());
		
		// The widget id is sent as a long; the end toast names the alias and the result, and the
		// widget returns to its background look.
		deliver(new Intent("os.devwom.smwidgets.ACTION_WIDGET_EXECUTED").putExtra("widgetId", (long) widgetId).putExtra("result", "0"));
		assertEquals(app.getString(R.string.widgetscriptend, "hello", "0"), ShadowToast.getTextOfLatestToast());
		assertEquals("> hello", text(R.id.appwidget_text));
		assertEquals(YELLOW, background());
	}
	
	@Test
	public void resultWithoutAResultOrScriptNamesTheWidget() {
		configure(3, 0);
		// A null result, or a widget with no row, gives a toast naming the widget by its id.
		SMWidgetProvider.notifyResult(app, widgetId, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.widgetscriptofwidget, (long) widgetId), ShadowToast.getTextOfLatestToast());
		
		int unset = shadowOf(manager).createWidget(SMWidgetProvider.class, R.layout.appwidget_provider);
		SMWidgetProvider.notifyResult(app, unset, "0");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.widgetscriptofwidget, (long) unset), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void removedScriptOpensTheCompanionOrItsStorePage() {
		configure(3, 0);
		// The row is overwritten with the unknown script 99 and the widget redrawn, so its text
		// shows REMOVED.
		SMWidgetDB.putWidget(app, widgetId, 99, FREE, 0);
		SMWidgetProvider.updateAppWidget(app, manager, widgetId, false);
		assertEquals("REMOVED", text(R.id.appwidget_text));
		click();
		// With the companion installed a click opens it; once it is removed and the widget
		// redrawn, the click opens its store page.
		assertEquals("os.devwom.smanager.ACTION_LAUNCH", shadowOf(app).getNextStartedActivity().getAction());
		
		shadowOf(app.getPackageManager()).removePackage(FREE);
		SMWidgetProvider.updateAppWidget(app, manager, widgetId, false);
		click();
		assertEquals("market://details?id=os.tools.scriptmanager", shadowOf(app).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void deletedWidgetsLoseTheirRows() throws Exception {
		configure(3, 0);
		// The component is set so that deliver's receiver query resolves the delete broadcast to
		// SMWidgetProvider.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, SMWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		assertNull(SMWidgetDB.getWidget(app, widgetId));
	}
}
