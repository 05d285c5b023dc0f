/*
 * Finds a readable removable volume, such as a USB or SD mount, and stores its path in
 * MyApplication. It reads StorageManager's getVolumeList and the fields of each returned volume
 * object through reflection. On API 24 and later, useRemovableVolume asks
 * Environment.isExternalStorageRemovable about each app external files directory and trims a hit
 * to its mount root. If that check throws, or on older releases, it scans listVolumes for a
 * mounted removable entry. listVolumes turns each reflected volume into a StorageVolume, and each
 * field reader follows the same getDeclaredField, setAccessible, get pattern, picking the field by
 * API level.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.caldeto.usbotg.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.os.EnvironmentCompat;

@SuppressLint("DefaultLocale")
public class StorageVolumes {

	/**
	 * On success the chosen path is left in MyApplication for later readers such as
	 * StorageUtils.getAvailableDataSpace.
	 */
	public static boolean useRemovableVolume(Context context) throws NoSuchFieldException {
		
		// Return true if the detected USB storage will be used.
		
		File dirExternalMediaFolder = null;
		
		// Use the public Environment path to detect a removable external SD card.
		
		if (StorageUtils.isNougatOrLater()) {
			
			boolean bExternalStorageIsRemovable = false;
			boolean bCheckForRemovableStorage = false;

			File dirs[] = ContextCompat.getExternalFilesDirs(context, null);

			for (File dir : dirs) {

				try {
					bExternalStorageIsRemovable = Environment.isExternalStorageRemovable(dir);
				}
				catch (Exception e) {
					// The removable check failed: fall back to the storage volume list.
					bCheckForRemovableStorage = true;
					break;
				}

				if (bExternalStorageIsRemovable) {
					dirExternalMediaFolder = dir;
					break;
				}
			}

			if (dirExternalMediaFolder != null) {
				// Only this branch trims to the mount root, and it returns at once, so the shared
				// store at the end is skipped.
				MyApplication.setRemovableStoragePath(getMountRoot(dirExternalMediaFolder));
				return true;
			}
			
			// When the check did not throw and no removable directory was found, no volume scan
			// happens and the method returns false.
			if (bCheckForRemovableStorage) {

				List<StorageVolume> list = StorageVolumes.listVolumes(context);

				for (StorageVolume v : list) {

					dirExternalMediaFolder = v.getFile();
					String root = EnvironmentCompat.getStorageState(dirExternalMediaFolder);
					// Only mounted or read-only mounted volumes count; a volume in any other state
					// is skipped.
					boolean readable = Environment.MEDIA_MOUNTED.equals(root) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(root);

					if (readable && v.removable) {
						break;
					}
					else {
						// Clearing here means that after the loop the variable is non-null only
						// when a break found a match.
						dirExternalMediaFolder = null;
					}
				}
			}
		}
		else {
		
			// Before API 24 the reflected volume list is the only source.
			List<StorageVolume> list = StorageVolumes.listVolumes(context);
			
			for (StorageVolume v : list) {

				dirExternalMediaFolder = v.getFile();
				String root = EnvironmentCompat.getStorageState(dirExternalMediaFolder);
				boolean readable = Environment.MEDIA_MOUNTED.equals(root) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(root);

				if (readable && v.removable) {
					break;
				}
				else {
					dirExternalMediaFolder = null;
				}
			}
		}
		
		if (dirExternalMediaFolder != null) {
			// Volumes from the list scans are stored with their own absolute path, untrimmed.
			MyApplication.setRemovableStoragePath(dirExternalMediaFolder.getAbsolutePath());
		}
		
		return (dirExternalMediaFolder != null);
	}

	/**
	 * On API 16 to 22 the description resource id is read first, and if that id is not found the
	 * mDescription text is used instead. Other levels read mDescription directly.
	 */
	private static String getVolumeDescription(Object storageVolume, Context context) throws IllegalAccessException, NoSuchFieldException {
		
		// Use reflection to get the volume description.
		
		if (!StorageUtils.isMarshmallowOrLater() && StorageUtils.isJellyBeanOrLater()) {
			try {
				return readDescription(storageVolume, true, context);
			}
			catch (Resources.NotFoundException e) {
			}
		}
		
		return readDescription(storageVolume, false, context);
	}

	private static String readDescription(
		Object storageVolume, boolean isJellyBeanOrLater, Context context) throws IllegalAccessException, NoSuchFieldException {
	
		// Read either the description resource id or the description text.
		
		String description;
		
		if (isJellyBeanOrLater) {
			Field f = storageVolume.getClass().getDeclaredField("mDescriptionId");
			f.setAccessible(true);
			int descriptionId = f.getInt(storageVolume);
			// The id is resolved with the app's Resources, which throws
			// Resources.NotFoundException when it does not exist there.
			description = context.getResources().getString(descriptionId);
		}
		else {
			Field f = storageVolume.getClass().getDeclaredField("mDescription");
			f.setAccessible(true);
			description = (String) f.get(storageVolume);
		}
		
		return description;
	}

	private static boolean isEmulated(Object storageVolume) throws IllegalAccessException, NoSuchFieldException {
	
		boolean emulated;
		
		// Before API 17 no field is read, and every volume counts as not emulated.
		if (StorageUtils.isJellyBeanMr1OrLater()) {
			Field f = storageVolume.getClass().getDeclaredField("mEmulated");
			f.setAccessible(true);
			emulated = f.getBoolean(storageVolume);
		}
		else {
			emulated = false;
		}
		
		return emulated;
	}

	private static String getVolumePath(Object storageVolume) throws IllegalAccessException, NoSuchFieldException {
	
		Field f = storageVolume.getClass().getDeclaredField("mPath");
		f.setAccessible(true);
		Object val = f.get(storageVolume);
		// mPath is read as a File from API 17 and as a String before that.
		return StorageUtils.isJellyBeanMr1OrLater()
			? ((File) val).toString()
			: (String) val;
	}

	private static boolean isPrimary(Object storageVolume) throws IllegalAccessException, NoSuchFieldException {
		
		Field f = storageVolume.getClass().getDeclaredField("mPrimary");
		f.setAccessible(true);
		return f.getBoolean(storageVolume);
	}

	private static boolean isVolumeRemovable(Object storageVolume) throws IllegalAccessException, NoSuchFieldException {
	
		boolean removable;
		
		// Before API 17 every volume counts as not removable, so the list scans in
		// useRemovableVolume find nothing there.
		if (StorageUtils.isJellyBeanMr1OrLater()) {
			Field f = storageVolume.getClass().getDeclaredField("mRemovable");
			f.setAccessible(true);
			removable = f.getBoolean(storageVolume);
		}
		else {
			removable = false;
		}
		
		return removable;
	}

	private static String getMountRoot(File dir) {
	
		// getExternalFilesDirs() may return the /<mount>/Android/data/<appname>/files path to external mounts.
		// Strip the relative path to get the <mount> only.
		
		if (dir == null) {
			return null;
		}
		
		// Climbs while each parent reports the same total space, that is, while it stays on the
		// same filesystem. From /storage/ABCD/Android/data/pkg/files it stops at /storage/ABCD if
		// /storage reports a different total.
		long capacity = dir.getTotalSpace();
		
		while (true) {
			File parent = dir.getParentFile();
			if ((parent == null) || (parent.getTotalSpace() != capacity)) {
				break;
			}
			dir = parent;
		}
		
		return dir.getAbsolutePath();
	}
	
	public static List<StorageVolume> listVolumes(Context context) {
	
		// Return the list of external storage media.
		
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		List<StorageVolume> volumes = new ArrayList<StorageVolume>();
		
		try {
			// The method is looked up by name, so a platform without it ends in the
			// NoSuchMethodException handler below.
			Method getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
			Object[] storageVolumes = (Object[]) getVolumeList.invoke(storageManager);
			
			if (storageVolumes == null) {
				return volumes;
			}

			boolean bPrimaryStorageIsUsbOtg = false;
			
			for (Object storageVolume : storageVolumes) {

				String volumePath = getVolumePath(storageVolume);
				boolean emulated = isEmulated(storageVolume);
				boolean primary = false;
				
				if (StorageUtils.isJellyBeanMr1OrLater()) {
					primary = isPrimary(storageVolume);
				}
				else {
				
					// Before Jellybean Mr1 the first volume is taken as the primary one.
					
					if (!bPrimaryStorageIsUsbOtg) {
						primary = bPrimaryStorageIsUsbOtg = true;
					}
				}

				boolean removable = StorageUtils.isJellyBeanMr1OrLater()
					? isVolumeRemovable(storageVolume)
					: false;
				
				// On Android 4.4 the user label is read.
				
				String description = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
					? getVolumeLabel(storageVolume, context)
					: getVolumeDescription(storageVolume, context);

				StorageVolume volume = new StorageVolume(description, volumePath, removable);
				volume.removable = removable;
				volumes.add(volume);
			}
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		// Also reached after any caught reflection failure, returning the volumes added before it.
		return volumes;
	}
		
	private static String getVolumeLabel(Object storageVolume, Context context) throws IllegalAccessException, NoSuchFieldException {
	
		// Read the user-defined label, falling back to the volume description.
	
		String volume = "";
		
		// Only reached on API 19, where this check passes; a null or empty mUserLabel falls back
		// to getVolumeDescription.
		if (StorageUtils.supportsUserLabel()) {
			Field f = storageVolume.getClass().getDeclaredField("mUserLabel");
			f.setAccessible(true);
			volume = (String) f.get(storageVolume);
			volume = TextUtils.isEmpty(volume) ? getVolumeDescription(storageVolume, context) : volume;
		}
		
		return volume;
	}
}
