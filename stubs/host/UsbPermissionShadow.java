package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The phone's USB permission dialog: Robolectric's UsbManager drops permission requests, so this
 * keeps the request and lets the user's answer be given, as the system sends it.
 */
@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {
	private static PendingIntent request;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
		request = pendingIntent;
	}

	/** The user's answer to the last request. */
	public static void answer(Context context, UsbDevice device, boolean allowed) throws PendingIntent.CanceledException {
		if (allowed) {
			((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
		}
		request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed));
		request = null;
	}

	/** Whether a request waits for the user's answer. */
	public static boolean asked() {
		return request != null;
	}
}
