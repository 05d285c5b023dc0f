/*
 * Checks how StorageUtils formats sizes and durations and how its name tests sort entries into
 * images, audio, video, files and folders.
 */
package app.storage;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StorageUtilsTest {
	@Test
	public void formatsSizesAndDurations() {
		// With the US locale the decimal point is a dot, so 1536 / 1024 prints as 1.5 KB.
		Locale.setDefault(Locale.US);
		assertEquals("1023 B", StorageUtils.formatFileSize(1023));
		assertEquals("1.5 KB", StorageUtils.formatFileSize(1536));
		assertEquals("2.0 GB", StorageUtils.formatFileSize(2L << 30));
		assertEquals("01:05", StorageUtils.formatDuration(65000));
		// 3725000 ms is 1 h 2 min 5 s.
		assertEquals("1:02:05", StorageUtils.formatDuration(3725000));
	}

	@Test
	public void sortsNamesIntoMediaKindsAndListings() {
		assertTrue(StorageUtils.hasImageExtension("Photo.JPG"));
		assertTrue(StorageUtils.hasAudioExtension("a.b.mp3"));
		assertTrue(StorageUtils.hasVideoExtension("clip.mp4"));
		assertFalse(StorageUtils.hasImageExtension("jpg"));
		// Only the last extension counts, so .txt decides here.
		assertFalse(StorageUtils.hasAudioExtension("song.mp3.txt"));
		assertTrue(StorageUtils.isFileName("notes.txt"));
		assertFalse(StorageUtils.isFileName("$MFT"));
		assertFalse(StorageUtils.isSubdirectoryName("."));
	}
}
