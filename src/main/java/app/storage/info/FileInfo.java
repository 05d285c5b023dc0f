/*
 * Plain holder for one listing entry's title, path and directory flag, set directly through public
 * fields.
 */
package app.storage.info;

public class FileInfo {

	public String title;
	public String path;
	public boolean isDirectory;
	
	/**
	 * Title and path start empty rather than null.
	 */
	public FileInfo() {
	
		title = "";
		isDirectory = false;
		path = "";
	}
	
	public FileInfo(String title, boolean isDirectory, long size, String date, String modDate, String path) {
	
		this.title = title;
		this.isDirectory = isDirectory;
		this.path = path;
	}
}
