/*
 * Sets up either a home-screen widget bound to one script or a launcher shortcut, depending on the
 * launching intent's action in onCreate. Buttons in onClick start pickers in the companion script
 * manager app through custom actions. onActivityResult routes each reply by request code to an
 * actionAdd method, which builds the target Intent and passes it to putShortcut. putShortcut
 * stores that Intent and a base icon, and updateShortcut redraws the preview from BaseBitmap, the
 * name field, the overlay checkbox and imageSize. Widgets finish straight from the background
 * dialog; shortcuts wait for OK, when returnAcceptShortcut returns the stored Intent, preview
 * bitmap and name.
 */
package os.tools.smwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMWidgetsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {
	private final static String	LOG_TAG	= SMWidgetsActivity.class.getName();
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * must stay distinct.
	 */
	private final int	RQ_SELECT_SCRIPT			= 1;
	private final int	RQ_MULTISELECT_SCRIPT		= 2;
	private final int	RQ_PICK_DIRECTORY			= 3;
	private final int	RQ_PICK_IMAGE				= 4;
	private final int	RQ_PICK_DIRECTORY_CONSOLE	= 5;
	private final int	RQ_GET_CONNECTIONS			= 6;
	
	/**
	 * ACTION_OPEN_URI and ACTION_SELECT_FROM_SCRIPTS go into the built shortcut Intents; the other
	 * actions start pickers whose replies come back to onActivityResult.
	 */
	private final static String	ACTION_OPEN_URI				= "os.devwom.smanager.OPEN_URI";
	private final static String	ACTION_PICK_DIRECTORY		= "os.devwom.smanager.PICK_DIRECTORY";
	private final static String	ACTION_SELECT_FROM_SCRIPTS	= "os.devwom.smanager.SELECT_FROM_SCRIPTS";
	private final static String	ACTION_MULTISELECT_SCRIPT	= "os.devwom.smanager.ACTION_MULTISELECT_SCRIPT";
	private final static String	ACTION_SELECT_SCRIPT		= "os.devwom.smanager.ACTION_SELECT_SCRIPT";
	private final static String	ACTION_GET_CONNECTIONS		= "os.devwom.smanager.GET_CONNECTIONS";
	
	/**
	 * Checked by isSMInstalled and checkSManager; checkSManager opens the store page of index 0
	 * when proFunctions finds that package and of index 1 otherwise, so the order matters.
	 */
	private static String	packs[]	= new String[] { "os.tools.scriptmanagerpro", "os.tools.scriptmanager" };
	
	/**
	 * Set only in widget-configure mode; addWidgetToScript saves and updates the widget under this
	 * id and returns it in the result.
	 */
	private int				mAppWidgetId;
	/**
	 * True when launched with ACTION_CREATE_SHORTCUT; onActivityResult uses it to choose between
	 * shortcut and widget handling.
	 */
	private boolean			isShortcut;
	/**
	 * Target Intent of the shortcut being built, replaced by every putShortcut call and returned
	 * by returnAcceptShortcut.
	 */
	private Intent			ShortcutIntent;
	/**
	 * Icon before the name overlay and final scaling; set by putShortcut or by a picked image.
	 */
	private Bitmap			BaseBitmap;
	/**
	 * BaseBitmap with the optional name text, scaled to imageSize; this exact bitmap is returned
	 * as the shortcut icon.
	 */
	private Bitmap			ShortcutBitmap;
	/**
	 * Edge length in pixels of the square shortcut icon, changed by doZoom.
	 */
	private int				imageSize;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Default result, so leaving with back or through any finish below reports cancellation to
		// the host.
		setResult(Activity.RESULT_CANCELED);
		
		// From API level 14 the size controls are shown and the icon starts at 48 dp converted to
		// pixels; older levels keep the controls hidden and use a fixed 128.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			findViewById(R.id.sizecontrol).setVisibility(View.VISIBLE);
			imageSize = Utils.getDipToPixel(this, 48);
		} else {
			imageSize = 128;
		}
		((TextView) findViewById(R.id.size)).setText("" + imageSize);
		
		Intent intent = getIntent();
		
		// Widget configuration shows only the single-script button; shortcut creation shows the
		// five shortcut buttons instead.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
			isShortcut = false;
			findViewById(R.id.addonescriptwidget).setVisibility(View.VISIBLE);
			findViewById(R.id.addonescriptwidget).setOnClickListener(this);
			
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Without extras the field keeps its default 0, which equals INVALID_APPWIDGET_ID,
				// so the check below also ends that case.
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			// If they gave us an intent without the widget id, just bail.
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
			
		} else if (intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
			isShortcut = true;
			enableButtons(new int[] { R.id.addmultiscriptshortcut, R.id.addonescriptshortcut, R.id.foldershortcut, R.id.addterminalshortcut, R.id.addremoteshortcut });
		} else {
			// Any other action aborts creation, with the action in the message.
			throw new RuntimeException("UA:" + intent.getAction());
		}
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		findViewById(R.id.selecticon).setOnClickListener(this);
		
		((EditText) findViewById(R.id.name)).addTextChangedListener(this);
		
		((ZoomControls) findViewById(R.id.zoomControls)).setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doZoom(true);
			}
		});
		
		((ZoomControls) findViewById(R.id.zoomControls)).setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doZoom(false);
			}
		});
		
		// Runs last because it may open the store and finish this activity when no companion
		// package is recent enough.
		checkSManager();
	}
	
	/**
	 * Steps the icon size by one pixel with a floor of 12: at 12 a zoom-out gives 11, which is
	 * clamped back to 12. The preview is then redrawn at the new size.
	 */
	protected void doZoom(boolean zoomIn) {
		imageSize += zoomIn ? 1 : -1;
		if (imageSize < 12) {
			imageSize = 12;
		}
		updateShortcut();
		((TextView) findViewById(R.id.size)).setText("" + imageSize);
	}
	
	/**
	 * Shows each listed view and routes its clicks to onClick, whose switch must have a case for
	 * every id passed here.
	 */
	private void enableButtons(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setVisibility(View.VISIBLE);
			findViewById(ids[i]).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each shortcut-type button starts a picker, and its request code decides which actionAdd
		// method builds the shortcut in onActivityResult.
		switch (v.getId()) {
			case R.id.addonescriptwidget:
			case R.id.addonescriptshortcut:
				Intent intent = new Intent();
				intent.setAction(ACTION_SELECT_SCRIPT);
				startActivityForResult(intent, RQ_SELECT_SCRIPT);
			break;
			case R.id.addmultiscriptshortcut:
				intent = new Intent();
				intent.setAction(ACTION_MULTISELECT_SCRIPT);
				startActivityForResult(intent, RQ_MULTISELECT_SCRIPT);
			break;
			case R.id.foldershortcut:
				intent = new Intent();
				intent.setAction(ACTION_PICK_DIRECTORY);
				startActivityForResult(intent, RQ_PICK_DIRECTORY);
			break;
			case R.id.addterminalshortcut:
				// With the pro package installed, a start directory is picked first; otherwise a
				// shell shortcut with no directory is built at once.
				if (proFunctions(this)) {
					intent = new Intent();
					intent.setAction(ACTION_PICK_DIRECTORY);
					startActivityForResult(intent, RQ_PICK_DIRECTORY_CONSOLE);
				} else {
					Toast.makeText(this, R.string.proversionalsoallowsselectstartdirectory, Toast.LENGTH_SHORT).show();
					actionAddShortuctTerminal(null);
				}
				
			break;
			
			case R.id.addremoteshortcut:
				intent = new Intent();
				intent.setAction(ACTION_GET_CONNECTIONS);
				startActivityForResult(intent, RQ_GET_CONNECTIONS);
			break;
			
			case R.id.selecticon:
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Lets the user pick any app that returns an image; the reply becomes the new
				// BaseBitmap.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), RQ_PICK_IMAGE);
			break;
			
			case R.id.ok:
				returnAcceptShortcut();
			break;
			case R.id.cancel:
				setResult(RESULT_CANCELED);
				finish();
			break;
			
			default:
				throw new RuntimeException("unexpected ");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies build anything; a canceled picker leaves the current shortcut
		// state unchanged.
		switch (requestCode) {
			case RQ_SELECT_SCRIPT:
				if (resultCode == RESULT_OK) {
					// The picker reports which package owns the script; it is used to look up the
					// alias and is stored with a widget.
					String paquete = data.getStringExtra("package");
					if (isShortcut) {
						actionAddShortuctToScript(data, paquete);
					} else {
						actionAddWidgetToScript(data, paquete);
					}
				}
				break;
			case RQ_MULTISELECT_SCRIPT:
				if (resultCode == RESULT_OK) {
					String paquete = data.getStringExtra("package");
					actionAddShortuctToMultiScript(data, paquete);
				}
				break;
			case RQ_PICK_DIRECTORY:
				if (resultCode == RESULT_OK && isShortcut) {
					actionAddShortuctDirectory(data);
				}
				break;
			case RQ_GET_CONNECTIONS:
				if (resultCode == RESULT_OK && isShortcut) {
					actionAddShortuctConnection(data);
				}
				break;
			case RQ_PICK_IMAGE:
				if (resultCode == RESULT_OK) {
					Uri selectedImageUri = data.getData();
					String selectedImagePath;
					// File URIs already carry the path; other URIs, such as content ones, are
					// resolved through the media store column in getPath.
					if (selectedImageUri.getScheme().equals("file")) {
						selectedImagePath = selectedImageUri.getPath();
					} else {
						selectedImagePath = getPath(selectedImageUri);
					}
					System.out.println("Image Path : " + selectedImagePath);
					Bitmap picked = BitmapFactory.decodeFile(selectedImagePath);
					// A file that is missing or no image decodes to null; the icon stays.
					if (picked == null)
						break;
					BaseBitmap = picked;
					
					// Images larger than 128 on either side are forced to 128 by 128 without
					// keeping the aspect ratio, so a 300 by 150 picture becomes 128 by 128, while
					// a 100 by 60 one stays as it is.
					if (BaseBitmap.getHeight() > 128 || BaseBitmap.getWidth() > 128) {
						BaseBitmap = Bitmap.createScaledBitmap(BaseBitmap, 128, 128, true);
					}
					updateShortcut();
				}
				break;
			case RQ_PICK_DIRECTORY_CONSOLE:
				if (resultCode == RESULT_OK && isShortcut) {
					actionAddShortuctTerminal(data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Queries the single DATA column for the URI and reads it from the first row, giving a path
	 * BitmapFactory can decode; managedQuery ties the cursor to the activity lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
		    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Draws the text at offset 20, 44 of the bitmap through Utils.drawTextToBitmap.
	 */
	public Bitmap drawTextToBitmap(Bitmap bmp, String gText) {
		int baseX = 20;
		int baseY = 44;
		return Utils.drawTextToBitmap(this, bmp, gText, baseX, baseY);
	}
	
	private void addShortcutToScript(long scriptId, boolean background, boolean hideResult, String pack) {
		int iconId;
		Intent shortcutIntent = new Intent();
		
		if (background) {
			iconId = R.drawable.widgetbg_yellow;
			shortcutIntent.setAction(SMWidgetProvider.ACTION_SHORTCUT_RUN);
			if (hideResult) {
				shortcutIntent.putExtra("hideOutput", hideResult);
			}
		} else {
			iconId = R.drawable.widgetbg;
			shortcutIntent.setAction(SMWidgetProvider.ACTION_SCRIPTID_RUN);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		shortcutIntent.setData(Uri.parse("scriptid://scriptid/id/" + scriptId));
		putShortcut(shortcutIntent, iconId, getDefaultScriptName(scriptId, pack));
	}
	
	/**
	 * Returns the alias stored in SMWidgetDB for the script in the given package, or REMOVED when
	 * no record is found.
	 */
	private String getDefaultScriptName(long scriptId, String pack) {
		String name;
		SMWidgetDB.configScript script = SMWidgetDB.configScript.getScript(this, pack, scriptId);
		
		if (script == null) {
			name = "REMOVED";
		} else {
			name = script.getAlias();
		}
		return name;
	}
	
	/**
	 * Joins the aliases with newlines and drops the trailing one: ids 3 and 7 with aliases a and b
	 * give a, a newline, then b. An empty array gives REMOVED.
	 */
	private String getDefaultScriptName(long scriptId[], String pack) {
		String name = "";
		for (int i = 0; i < scriptId.length; i++) {
			name += getDefaultScriptName(scriptId[i], pack) + "\n";
		}
		if (name.length() <= 0) {
			name = "REMOVED";
		} else {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}
	
	/**
	 * The picker returns the chosen ids as one semicolon-separated string such as 3;7. It is
	 * parsed only to build the label and is passed unchanged in the scripts extra. A shortcut
	 * preview is shown at once, and the background dialog then replaces it with the final variant.
	 */
	private void actionAddShortuctToMultiScript(Intent data, String pack) {
		boolean isPro = false;
		String result = data.getStringExtra("result");
		
		// Bit 0 of the flags extra sets the pro capability handed to DialogAskBackground; flags 5
		// gives 5 & 1 = 1, so isPro is true.
		if ((data.getIntExtra("flags", 0) & 1) != 0) {
			isPro = true;
		}
		
		// Long.parseLong throws on a non-numeric part, and an empty string splits into one empty
		// element, so the reply must hold at least one numeric id.
		String[] sIds = result.split(";");
		long ids[] = new long[sIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.parseLong(sIds[i]);
		}
		
		final String name = getDefaultScriptName(ids, pack);
		
		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction(ACTION_SELECT_FROM_SCRIPTS);
		shortcutIntent.putExtra("scripts", result);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		((EditText) findViewById(R.id.name)).setText("MULTI");
		putShortcut(shortcutIntent, R.drawable.widgetbg, name);
		
		// The third argument is true only when the pro package is installed with a version code of
		// at least 81.
		DialogAskBackground ask = new DialogAskBackground(SMWidgetsActivity.this, isPro, isInstalled(this, "os.tools.scriptmanagerpro", 81)) {
			
			@Override
			protected void onNo() {
				putShortcut(shortcutIntent, R.drawable.widgetbg, name);
			}
			
			@Override
			protected void onYes() {
				// Marks background runs with the bg extra and adds hideOutput only when
				// hideRetCode is set; both go into the same Intent that putShortcut stores.
				shortcutIntent.putExtra("bg", true);
				if (hideRetCode())
					shortcutIntent.putExtra("hideOutput", true);
				putShortcut(shortcutIntent, R.drawable.widgetbg_yellow, name);
			}
		};
		ask.show();
	}
	
	private void actionAddShortuctToScript(Intent data, String pack) {
		boolean isPro = false;
		if ((data.getIntExtra("flags", 0) & 1) != 0) {
			isPro = true;
		}
		// Falls back to -1 when the picker omits scriptId.
		final long scriptId = data.getLongExtra("scriptId", -1);
		
		DialogAskBackground ask = new DialogAskBackground(SMWidgetsActivity.this, isPro, isInstalled(this, "os.tools.scriptmanagerpro", 81)) {
			
			@Override
			protected void onNo() {
				addShortcutToScript(scriptId, false, false, pack);
			}
			
			@Override
			protected void onYes() {
				addShortcutToScript(scriptId, true, hideRetCode(), pack);
			}
		};
		ask.show();
	}
	
	private void actionAddShortuctTerminal(Intent data) {
		Intent shortcutIntent = new Intent();
		
		shortcutIntent.setAction(Intent.ACTION_VIEW);
		
		String name;
		String file = "";
		
		if (data != null) {
			file = data.getData().toString();
			// The root URI is given the label / explicitly instead of a name taken from File.
			if (file.equals("file:///")) {
				name = "/";
			} else {
				name = (new File(file)).getName();
			}
			file = data.getData().getPath();
		} else {
			name = "shell";
		}
		
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutIntent.setData(Uri.parse("shell:" + file));
		
		putShortcut(shortcutIntent, R.drawable.widgetbg, name + "$");
	}
	
	/**
	 * Uses the same naming as the terminal case, but reuses the picked URI unchanged as the
	 * shortcut data, with the folder icon.
	 */
	private void actionAddShortuctDirectory(Intent data) {
		Intent shortcutIntent = new Intent();
		
		shortcutIntent.setAction(Intent.ACTION_VIEW);
		
		String name;
		String file = data.getData().toString();
		if (file.equals("file:///")) {
			name = "/";
		} else {
			name = (new File(file)).getName();
		}
		
		shortcutIntent.setData(data.getData());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		putShortcut(shortcutIntent, R.drawable.folder, name);
	}
	
	/**
	 * The reply bundle lists plugin keys under PLUGINS. For each key it holds icon bytes and
	 * parallel _NAMES and _URIS lists, whose i-th entries form one connection. All connections go
	 * into one list dialog, and tapping one builds an ACTION_OPEN_URI shortcut.
	 */
	private void actionAddShortuctConnection(Intent data) {
		if (data != null) {
			Bundle b = data.getBundleExtra("data");
			ArrayList<String> plugins = null;
			if (b != null)
				plugins = b.getStringArrayList("PLUGINS");
			if (plugins != null && plugins.size() >= 0) {
				List<UrisAdapter.connectionInfo> items = new ArrayList<UrisAdapter.connectionInfo>();
				
				for (String pi : plugins) {
					byte[] subData = b.getByteArray(pi);
					Bitmap bmp = BitmapFactory.decodeByteArray(subData, 0, subData.length);
					ArrayList<String> names = b.getStringArrayList(pi + "_NAMES");
					ArrayList<String> uris = b.getStringArrayList(pi + "_URIS");
					// names and uris are read by the same index, so both lists must have the same
					// length.
					for (int i = 0; i < names.size(); i++) {
						UrisAdapter.connectionInfo ci = new UrisAdapter.connectionInfo(names.get(i), Uri.parse(uris.get(i)), bmp);
						items.add(ci);
					}
				}
				final UrisAdapter adapter = new UrisAdapter(this, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(R.string.cancel, null);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UrisAdapter.connectionInfo item = adapter.getItem(which);
						
						Intent shortcutIntent = new Intent();
						shortcutIntent.setAction(ACTION_OPEN_URI);
						shortcutIntent.setData(item.uri);
						shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						// Uses the full-size plugin icon, not the 22-pixel list copy.
						putShortcut(shortcutIntent, item.bmpOrig, item.name);
					}
				};
				builder.setAdapter(adapter, onClickListener);
				builder.show();
			}
		}
	}
	
	/**
	 * The selection is saved to SMWidgetDB before updateAppWidget draws the widget. The returned
	 * Intent carries the widget id, which the host expects in a RESULT_OK reply.
	 */
	private Intent addWidgetToScript(long selected, int flags, String paquete) {
		SMWidgetDB.putWidget(this, mAppWidgetId, selected, paquete, flags);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		SMWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId, false);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		return resultValue;
	}
	
	private void actionAddWidgetToScript(Intent data, String paquete) {
		boolean isPro = (data.getIntExtra("flags", 0) & 1) != 0;
		final long scriptId = data.getLongExtra("scriptId", -1);
		
		// Flags 1 stores a background run and 0 a foreground run; the third argument is always
		// false here.
		DialogAskBackground ask = new DialogAskBackground(SMWidgetsActivity.this, isPro, false) {
			@Override
			protected void onNo() {
				setResult(RESULT_OK, addWidgetToScript(scriptId, 0, paquete));
				finish();
			}
			
			@Override
			protected void onYes() {
				setResult(RESULT_OK, addWidgetToScript(scriptId, SMWidgetDB.configScriptWidget.FLG_BACKGROUND, paquete));
				finish();
			}
			
			@Override
			protected void onCancel() {
				// Only resets the result; the activity stays open so another script can be chosen.
				setResult(RESULT_CANCELED);
			}
		};
		ask.show();
	}
	
	/**
	 * Draws the name onto BaseBitmap when overlapname is checked, then scales the result to an
	 * imageSize square. The checkbox listener is registered here, so toggling the box redraws only
	 * after the first preview.
	 */
	private void updateShortcut() {
		String name = ((EditText) findViewById(R.id.name)).getText().toString();
		
		((CheckBox) findViewById(R.id.overlapname)).setOnCheckedChangeListener(this);
		if (((CheckBox) findViewById(R.id.overlapname)).isChecked()) {
			ShortcutBitmap = drawTextToBitmap(BaseBitmap, name);
		} else {
			ShortcutBitmap = BaseBitmap;
		}
		
		ShortcutBitmap = Bitmap.createScaledBitmap(ShortcutBitmap, imageSize, imageSize, true);
		
		((ImageView) findViewById(R.id.preview)).setImageBitmap(ShortcutBitmap);
	}
	
	/**
	 * Decodes the drawable resource to a bitmap and delegates to the bitmap variant.
	 */
	private void putShortcut(Intent shortcut, int iconId, String name) {
		putShortcut(shortcut, BitmapFactory.decodeResource(getResources(), iconId), name);
	}
	
	/**
	 * Reveals the icon, name and OK controls. BaseBitmap is set before the name text so the text
	 * watcher, which redraws when the overlay is checked, already sees the new icon.
	 */
	private void putShortcut(Intent shortcut, Bitmap icon, String name) {
		ShortcutIntent = shortcut;
		findViewById(R.id.iconlayout).setVisibility(View.VISIBLE);
		findViewById(R.id.name).setVisibility(View.VISIBLE);
		findViewById(R.id.ok).setVisibility(View.VISIBLE);
		
		BaseBitmap = icon;
		
		((EditText) findViewById(R.id.name)).setText(name);
		
		updateShortcut();
	}
	
	/**
	 * Returns the preview bitmap, the stored Intent and the current name text, so the user's edits
	 * to the name are kept.
	 */
	private void returnAcceptShortcut() {
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutBitmap);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, ShortcutIntent);
		
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ((EditText) findViewById(R.id.name)).getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * True when a package context can be created for the pro package, meaning it is installed.
	 */
	public static boolean proFunctions(Context ctx) {
		boolean found = false;
		try {
			ctx.createPackageContext("os.tools.scriptmanagerpro", 0);
			found = true;
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}
	
	private static boolean isInstalled(Context ctx, String pack) {
		boolean found = false;
		try {
			ctx.createPackageContext(pack, 0);
			found = true;
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}
	
	/**
	 * Like isInstalled, but the versionCode must also be at least minRevision; a missing package
	 * gives false.
	 */
	private static boolean isInstalled(Context ctx, String pack, int minRevision) {
		boolean found = false;
		try {
			int res = ctx.getPackageManager().getPackageInfo(pack, PackageManager.GET_META_DATA).versionCode;
			if (res >= minRevision) {
				found = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}
	
	/**
	 * True if any entry of packs is installed, whatever its version.
	 */
	public static boolean isSMInstalled(Context ctx) {
		for (int i = 0; i < packs.length; i++) {
			if (isInstalled(ctx, packs[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks packages in order, and the first one with a versionCode above 43 ends the check. A
	 * missing package leaves failed unchanged, so if the first is missing and the second is at 40,
	 * the loop ends failed, shows the toast, opens the store page and finishes.
	 */
	private void checkSManager() {
		boolean failed = true;
		PackageInfo p;
		
		PackageManager pm = getPackageManager();
		
		for (int i = 0; i < packs.length; i++) {
			try {
				p = pm.getPackageInfo(packs[i], 0);
				failed = p.versionCode <= 43;
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (!failed) {
				return;
			}
		}
		
		Toast.makeText(this, R.string.lastversionneeded, Toast.LENGTH_LONG).show();
		String s;
		// Sends the user to the listing of the pro package when it exists, else to the other
		// package.
		if (proFunctions(this)) {
			s = packs[0];
		} else {
			s = packs[1];
		}
		
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + s));
		startActivity(goToMarket);
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.overlapname:
				updateShortcut();
				break;
			default:
				throw new RuntimeException("unexpected");
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	/**
	 * Redraws on each keystroke only when the name is drawn onto the icon, since otherwise the
	 * name does not change the bitmap.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (((CheckBox) findViewById(R.id.overlapname)).isChecked()) {
			updateShortcut();
		}
	}
	
}
