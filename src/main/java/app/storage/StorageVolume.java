/*
 * Keeps a volume's path and removable flag; getFile wraps the path in a new File on each call.
 */
package app.storage;

import java.io.File;

public class StorageVolume {

	private String path = "";
	public boolean removable = false;
	
	public StorageVolume(String label, String path, boolean removable) {

		this.path = path;
		this.removable = removable;

	}
	
	public File getFile() {
	
		return new File(path);
	}
}
