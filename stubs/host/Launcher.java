package host;

import android.preference.PreferenceManager;
import com.caldeto.usbotg.MainActivity;
import com.caldeto.usbotg.R;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts MainActivity on Robolectric, which stands in for the phone, and prints what its screen
 * shows. Arguments: --local FOLDER (local storage), --usb IMAGE (a disk image attached as the USB
 * drive), --sdcard FOLDER (an SD card; a mount of its own, such as a tmpfs), --start 0|1 (the start
 * screen setting), --open local|usb|sdcard (a drawer entry chosen after the start).
 */
public class Launcher {
	public static void main(String[] args) {
		// Robolectric loads the session in a class loader of its own: the arguments go as properties
		for (int i = 0; i + 1 < args.length; i += 2) {
			System.setProperty("phone." + args[i].substring(2), args[i + 1]);
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = {UsbDriveShadow.class, PhoneStorageShadow.class, SdCardDocuments.QueryShadow.class})
	public static class Session {
		@Test
		public void run() throws Exception {
			String local = System.getProperty("phone.local");
			String usb = System.getProperty("phone.usb");
			String start = System.getProperty("phone.start");
			String sdcard = System.getProperty("phone.sdcard");
			if (local != null) {
				Phone.localStorage(new File(local).getAbsoluteFile());
			}
			if (usb != null) {
				Phone.usbDrive(new File(usb).getAbsoluteFile());
			}
			if (sdcard != null) {
				Phone.sdCard(new File(sdcard).getAbsoluteFile());
			}
			if (start != null) {
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listPref", start).commit();
			}
			MainActivity activity = Phone.start().get();
			String open = System.getProperty("phone.open");
			if (open != null) {
				android.view.Menu drawer = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
				activity.onNavigationItemSelected(drawer.findItem(open.equals("sdcard") ? R.id.nav_sdcard
						: open.equals("usb") ? R.id.nav_usbdevice : R.id.nav_localstorage));
				Phone.settle();
			}
			System.out.print(Phone.screen(activity));
		}
	}
}
