package app.storage.info;

public class FileInfo {

	public String title;
	public String summary;
	public boolean flagged;
	
	/**
	 * Title and summary start empty rather than null.
	 */
	public FileInfo() {
	
		title = "";
		flagged = false;
		summary = "";
	}
	
	public FileInfo(String title, boolean flagged, long size, String date, String modDate, String summary) {
	
		this.title = title;
		this.flagged = flagged;
		this.summary = summary;
	}
}
