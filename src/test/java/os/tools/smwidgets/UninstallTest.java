/*
 * Simulates uninstalls: each test removes a package from the package manager first and only then
 * delivers PACKAGE_REMOVED through CompanionSetup.deliver, so the receiver finds the package
 * already gone. Removing the last companion edition must show a toast and start ACTION_DELETE for
 * the add-on; any other removal must do neither.
 */
package os.tools.smwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** onBroadcastReceiver, called for PACKAGE_REMOVED. */
public class UninstallTest extends CompanionSetup {
	void removed(String pack) throws Exception {
		shadowOf(app.getPackageManager()).removePackage(pack);
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pack)));
	}
	
	@Test
	public void lastCompanionRemovedAsksToUninstallTheAddOn() throws Exception {
		removed(FREE);
		assertEquals(app.getString(R.string.dontforgetuninstall), ShadowToast.getTextOfLatestToast());
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:os.tools.smwidgets", delete.getDataString());
	}
	
	@Test
	public void otherPackagesOrAnEditionLeftChangeNothing() throws Exception {
		installPro(81);
		removed(FREE);
		// This package was never installed, and with the paid edition still present removing the
		// free one must not trigger either.
		removed("com.example.other");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}
}
