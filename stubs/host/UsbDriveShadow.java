package host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB flash drive, which this machine lacks: a shadow of UsbDeviceConnection that
 * answers the bulk-only transport's SCSI commands (READ CAPACITY, READ(10), WRITE(10), and the
 * others with a good status) from a disk image file. Robolectric's own connection shadow sends
 * every transfer outward and returns no data.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDriveShadow {
	private static final int BLOCK = 512;
	private static RandomAccessFile image;
	private static byte[] pending = new byte[0];	// what the next IN transfers return
	private static int pendingPos;
	private static long writeOffset = -1;	// where the next OUT data goes, after a WRITE(10)
	private static byte[] status;
	/** How long each transfer takes, as a real drive's do; 0 answers at once. */
	public static int transferMillis = 0;

	/** Attaches a mass-storage device backed by the image; permission is granted when asked to. */
	public static UsbDevice attach(UsbManager manager, File imageFile, boolean grant) throws IOException {
		image = new RandomAccessFile(imageFile, "rw");
		UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		storage.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "drive", 0, 100);
		configuration.setInterfaces(new Parcelable[] {storage});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Stand-in",
				"USB drive", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
		shadowOf(manager).addOrUpdateUsbDevice(device, grant);
		return device;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		try {
			Thread.sleep(transferMillis);
		} catch (InterruptedException e) {
			return -1;
		}
		return transfer(endpoint, buffer, offset, length);
	}

	private static synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
		try {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				if (writeOffset >= 0) {
					image.seek(writeOffset);
					image.write(buffer, offset, length);
					writeOffset += length;
					return length;
				}
				command(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
				return length;
			}
			if (pendingPos < pending.length) {
				int n = Math.min(length, pending.length - pendingPos);
				System.arraycopy(pending, pendingPos, buffer, offset, n);
				pendingPos += n;
				return n;
			}
			writeOffset = -1;
			System.arraycopy(status, 0, buffer, offset, 13);
			return 13;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void command(ByteBuffer cbw) throws IOException {
		int tag = cbw.getInt(4);
		int opcode = cbw.get(15) & 0xFF;
		ByteBuffer cdb = ByteBuffer.wrap(cbw.array(), cbw.arrayOffset() + 15, 16).slice();	// big-endian fields
		long lba = cdb.getInt(2) & 0xFFFFFFFFL;
		int blocks = cdb.getShort(7) & 0xFFFF;
		pending = new byte[0];
		pendingPos = 0;
		if (opcode == 0x25) {
			pending = ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK - 1)).putInt(BLOCK).array();
		} else if (opcode == 0x28) {
			pending = new byte[blocks * BLOCK];
			image.seek(lba * BLOCK);
			image.read(pending);
		} else if (opcode == 0x2A) {
			writeOffset = lba * BLOCK;
		}
		status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0).put((byte) 0).array();
	}
}
