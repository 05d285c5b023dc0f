/*
 * Fixed-size lists of lowercase extensions without a dot, for images, audio and video. contains is
 * case-sensitive, and add or remove throw UnsupportedOperationException.
 */
package app.storage;

import java.util.Arrays;
import java.util.List;

public class MediaExtensions {

	public static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
			"jpg", "jpeg", "png", "bmp", "gif");
	 
	 public static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
	     "mp3", "ogg", "flac");
	 
	 public static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
	      "mp4", "avi", "wmv", "mkv", "mov", "flv", "m4v", "webm", "3gp",
	      "ts", "mpg", "mpeg");
	
}
