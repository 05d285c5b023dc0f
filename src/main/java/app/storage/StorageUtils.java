/*
 * Static helpers for the storage code, with no fields of their own: they classify names by
 * extension or by listing rules, format sizes, durations and percentages, report free space
 * through StatFs, answer API-level checks, and search byte arrays with a Knuth–Morris–Pratt prefix
 * table. buildFailureTable serves only indexOfBytes. getAvailableDataSpace reads the removable
 * path that StorageVolumes.useRemovableVolume stores in MyApplication. Both free-space methods
 * hand their byte count to formatFileSize.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.caldeto.usbotg.MyApplication;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class StorageUtils {
	
	/**
	 * Tests the lower-cased text after the last '.' against the image set, so "Photo.JPG" checks
	 * "jpg", and a name with no dot returns false.
	 */
	public static boolean hasImageExtension(String file) {
		
		int extensionIndex = file.lastIndexOf('.');
		if (extensionIndex == -1) {
			return false;
		}
		
		String ext = file.substring(extensionIndex + 1).toLowerCase();

		return MediaExtensions.IMAGE_EXTENSIONS.contains(ext.toLowerCase(Locale.getDefault()));
	}

	/**
	 * Same rule, checked against the audio set.
	 */
	public static boolean hasAudioExtension(String file) {
		
		int extensionIndex = file.lastIndexOf('.');
		if (extensionIndex == -1) {
			return false;
		}
		
		String ext = file.substring(extensionIndex + 1).toLowerCase();

		return MediaExtensions.AUDIO_EXTENSIONS.contains(ext.toLowerCase(Locale.getDefault()));
	}

	/**
	 * Same rule, checked against the video set.
	 */
	public static boolean hasVideoExtension(String file) {
		
		int extensionIndex = file.lastIndexOf('.');
		if (extensionIndex == -1) {
			return false;
		}

		String ext = file.substring(extensionIndex + 1).toLowerCase();

		return MediaExtensions.VIDEO_EXTENSIONS.contains(ext.toLowerCase(Locale.getDefault()));
	}
	
	/**
	 * A name a folder listing shows: not "." or "..", and not one of NTFS's own metadata files,
	 * whose names start with '$'.
	 */
	public static boolean isFileName(String name) {
		// An empty name is rejected too.
		return !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.startsWith("$");
	}

	public static boolean isSubdirectoryName(String name) {
		return isFileName(name);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isKitKatOrLater() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * shift[i] is the length of the longest proper prefix of bytes[0..i] that is also its suffix,
	 * so "abab" gives 0,0,1,2. On a mismatch, len falls back through shift[len-1] while pos stays
	 * put.
	 */
	private static int[] buildFailureTable(byte[] bytes) {

		int[] shift = new int[bytes.length];
		int pos = 1;
		int len = 0;

		while (pos < bytes.length) {

			if (bytes[pos] == bytes[len]) {
				
				shift[pos] = len + 1;
				
				pos++;
				len++;
			}

			else if (len > 0) {
				len = shift[len - 1];
			}

			else {
				shift[pos] = 0;
				pos++;
			}
		}

		return shift;
	}

	/**
	 * Steps by 1024: exponent is the whole part of log base 1024 of size and picks the unit
	 * letter, so 1536 gives "1.5 KB", with the separator set by the default locale. Sizes below
	 * 1024, negatives included, print as plain bytes.
	 */
	public static String formatFileSize(long size) {
	
		long k = 1024L;
	
		String unit = "", val = "";

		if (size < k) {
			return Long.toString(size) + " B";
		}
		
		else {
			double sz = size;
			int exponent = (int) (Math.log(sz) / Math.log(k));
			char pre = "KMGTPE".charAt(exponent - 1);
			unit = pre + "B";
			val = String.format(Locale.getDefault(), "%.1f %s", (sz / Math.pow(k, exponent)), unit);
		}
	
		return val;
	}

	/**
	 * Returns "error" when StatFs cannot be built for the stored removable path.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static String getAvailableDataSpace() {
		
		StatFs stat = null;
		
		try {
			stat = new StatFs(MyApplication.getRemovableStoragePath());
		}
		catch (Exception e) {
			return "error";
		}
		
		long bytesAvailable = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			// blockSize is a long, so the product is taken in 64 bits.
			bytesAvailable = blockSize * availableBlocks;
		}
		
		else {
			bytesAvailable = stat.getAvailableBytes();
		}

		return formatFileSize(bytesAvailable);
	}

	/**
	 * Same as getAvailableDataSpace, for the primary external storage directory.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static String getAvailableExternalSpace() {
		
		StatFs stat = null;
		
		try {
			stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		catch (Exception e) {
			return "error";
		}
	
		long bytesAvailable = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			
			bytesAvailable = blockSize * availableBlocks;
		}
		
		else {
			bytesAvailable = stat.getAvailableBytes();
		}

		return formatFileSize(bytesAvailable);
	}
	
	/**
	 * Both values drop to whole thousands first, so 2500 of 10000 gives 2/10, which is 20. A total
	 * under 1000 makes the divisor zero, and the double division then gives NaN (returned as 0) or
	 * infinity (returned as Integer.MAX_VALUE).
	 */
	public static int percentUsed(long used, long total) {
	
		int u = (int) (used / 1000);
		int t = (int) (total / 1000);

		int percent = Double.valueOf(((double) u / t) * 100).intValue();
		return percent;
	}

	/**
	 * 3,725,000 ms gives "1:02:05". With zero hours the hour field is left out, so 65,000 ms gives
	 * "01:05", and leftover milliseconds are dropped.
	 */
	public static String formatDuration(final long milli) {

		int hours = (int) (milli / (1000 * 60 * 60));
		long remainder = milli % (1000 * 60 * 60);
		int minutes = (int) remainder / (1000 * 60);
		int seconds = (int) (remainder % (1000 * 60) / 1000);

		String formattedHours = "";
		String formattedMins = "";
		String formattedSecs = "";

		formattedHours = hours > 0 ? "" + hours + ":" : "";
		formattedMins = "00";

		if (minutes > 0) {
			formattedMins = minutes < 10 ? "0" + (minutes + "") : "" + minutes;
		}

		formattedSecs = seconds < 10 ? "0" + seconds : "" + seconds;
		return formattedHours + formattedMins + ":" + formattedSecs;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isJellyBeanOrLater() {
		
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isJellyBeanMr1OrLater() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean supportsUserLabel() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isLollipopOrLater() {
		
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isMarshmallowOrLater() {
		
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static boolean isNougatOrLater() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static boolean isOreoOrLater() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
	
	/**
	 * Returns the first index of needle in haystack, or -1. For "xabab" and "ab" the match
	 * completes at i=2, giving 2-2+1=1. needle must be non-empty, as needle[0] is read for any
	 * non-empty haystack.
	 */
	public static int indexOfBytes(byte[] haystack, byte[] needle) {

		int[] table = buildFailureTable(needle);

		if (haystack.length == 0) {
			return -1;
		}

		int i = 0;
		int j = 0;

		while (i < haystack.length) {
			
			while (j > 0 && needle[j] != haystack[i]) {
				// Slides the needle by the prefix table, so i never moves back.
				j = table[j - 1];
			}
			
			if (needle[j] == haystack[i]) {
				j++;
			}
			
			if (j == needle.length) {
				
				return i - needle.length + 1;
			}
			i++;
		}
		
		return -1;
	}
	
	// Scale a value by a percentage, in whole thousands.
	
	public static int scaleByPercent(int percent, int val) {
		
		// Truncates to thousands first: 50 percent of 12,345 gives 12, then 6, returned as 6000.
		val /= 1000;
		return (int) ((percent / 100.0) * val) * 1000;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isAtLeastApi23() {
		
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
	}
}
