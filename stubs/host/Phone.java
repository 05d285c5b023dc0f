package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.caldeto.usbotg.MainActivity;
import com.caldeto.usbotg.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, which Robolectric stands in for: the storage it has, the USB drive plugged
 * into it, starting the app, and reading what the screen shows.
 */
public class Phone {
	/** The folder the phone's local storage is, with the storage permission granted. */
	public static void localStorage(File folder) {
		ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		int available = (int) Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / 4096);
		ShadowStatFs.registerStats(folder, available, available, available);
	}

	/**
	 * Puts an SD card in: the folder is marked removable and served by the documents provider.
	 * The app finds a volume's root as the top of its file system, so the folder should be a
	 * mount of its own, as a card is.
	 */
	public static void sdCard(File folder) {
		PhoneStorageShadow.sdCard = folder;
		ShadowEnvironment.setExternalStorageRemovable(new File(folder, "Android/data/com.caldeto.usbotg/files"), true);
		int available = (int) Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / 4096);
		ShadowStatFs.registerStats(folder, available, available, available);
		SdCardDocuments.register(folder);
	}

	public static void usbDrive(File image) throws IOException {
		usbDrive(image, true);
	}

	/** Plugs the drive in; without permission the app has to ask the user for it. */
	public static UsbDevice usbDrive(File image, boolean allowed) throws IOException {
		return UsbDriveShadow.attach((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE), image, allowed);
	}

	/** Lets the app bind the service, as the phone's service manager would, and returns it. */
	public static <T extends Service> T service(Class<T> type) throws Exception {
		T service = Robolectric.buildService(type).create().get();
		IBinder binder = (IBinder) type.getMethod("onBind", Intent.class).invoke(service, (Intent) null);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), type), binder);
		return service;
	}

	/** Hands the intents the app started the service with to it, as the phone would. */
	public static void deliverStarts(Service service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.onStartCommand(intent, 0, 0);
		}
		settle();
	}

	private static ActivityController<MainActivity> running;

	/** Presses a button of the service's notification: sends the PendingIntent it holds for it. */
	public static void pressNotificationButton(Service service, String action) throws Exception {
		PendingIntent button = PendingIntent.getService(service, 0, new Intent(service, service.getClass()).setAction(action),
				PendingIntent.FLAG_NO_CREATE);
		if (button == null) {
			throw new AssertionError("the notification has no button for " + action);
		}
		button.send();
		deliverStarts(service);
	}

	/**
	 * Starts MainActivity. One started before in this test is closed first, as the phone's task
	 * would; one from an earlier test belongs to a process that is gone, so its broadcast
	 * registrations go with it.
	 */
	public static ActivityController<MainActivity> start() throws Exception {
		if (running != null && running.get().getApplication() != RuntimeEnvironment.getApplication()) {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} else if (running != null && !running.get().isDestroyed()) {
			running.pause().stop().destroy();
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		running = controller;
		settle();
		return controller;
	}

	/** Runs what the main thread has queued until background tasks have answered too. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the rows of the list, as a long press and taps do, and picks the action mode's menu item. */
	public static void actOn(AbsListView list, int item, int... rows) {
		for (int row : rows) {
			list.setItemChecked(row, true);
		}
		android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener actions = org.robolectric.util.ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		actions.onActionItemClicked(mode, mode.getMenu().findItem(item));
		settle();
	}

	/** The toolbar, the path line and the names in the visible list or grid, a line each. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		out.append("title: ").append(toolbar.getTitle()).append('\n');
		out.append("subtitle: ").append(toolbar.getSubtitle()).append('\n');
		TextView path = activity.findViewById(R.id.currentPathForLocal);
		if (path != null) {
			out.append("path: ").append(path.getText()).append('\n');
		}
		TextView empty = activity.findViewById(R.id.textviewEmptyLocal);
		if (empty != null && empty.getVisibility() == View.VISIBLE) {
			out.append("message: ").append(empty.getText()).append('\n');
		}
		for (int id : new int[] {R.id.listview_layoutLocal, R.id.gridview_layoutLocal}) {
			AbsListView list = activity.findViewById(id);
			if (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null) continue;
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				out.append("  ").append(texts(adapter.getView(i, null, list)).trim()).append('\n');
			}
		}
		return out.toString();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "  ";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
