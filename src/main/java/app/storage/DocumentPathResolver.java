/*
 * Maps an absolute path under the removable-storage root to a DocumentFile in a storage-access
 * tree, walking one name at a time from the tree's root. The two resolvers create missing parts on
 * the way, while findExistingDocument only follows what exists. isDirectory tests a tree URI.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.caldeto.usbotg.MyApplication;

import java.io.File;

public class DocumentPathResolver {

	// for instance resolvePathCreatingFile(new File("/mnt/usb/NO NAME/folder/file.txt"), rootDocument, context)

	// will return a document object in the tree of rootDocument with the relative  path folder/file.txt by creating all non-existent files and directories up to the file.txt

	//  does NOT check by itself, whether rootDocument refers to the absolute path

	public static DocumentFile resolvePathCreatingFile(File absolutePath, Uri rootDocument, Context cxt) {

		String rootPath = MyApplication.getRemovableStoragePath();

		if (rootPath == null)

			return null;

		// The separator in the prefix keeps a sibling such as /mnt/usb2 from matching the root
		// /mnt/usb. The root path itself fails this test and gives null.
		if (!absolutePath.getAbsolutePath().startsWith(rootPath + File.separator))

			return null;

		String relativePath = absolutePath.getAbsolutePath().substring(rootPath.length() + 1);

		DocumentFile current = DocumentFile.fromTreeUri(cxt, rootDocument);

		// E.g. root /mnt/usb and /mnt/usb/a/b.txt give the parts a and b.txt. split takes a
		// regular expression, and the single / separator works as one.
		String[] parts = relativePath.split(File.separator);

		// The loop ends early once a lookup or creation returns null, and that null is what the
		// method returns.
		for (int i = 0; i < parts.length && current != null; i++) {

			DocumentFile current_ = current.findFile(parts[i]);

			if (current_ == null) {
				// Every missing part but the last becomes a directory, and the last becomes a file
				// with a generic binary MIME type. An existing last part is returned as it is,
				// even when it is a directory.
				if (i < parts.length - 1)
					current = current.createDirectory(parts[i]);
				else
					current = current.createFile("application/octet-stream", parts[i]);
			} else {
				current = current_;
			}
		}

		return current;

	}

	// for instance resolvePathCreatingDirs(new File("/mnt/usb/NO NAME/folder/sub/file.txt"), rootDocument, context)

	// will return a document object in the tree of rootDocument with the relative  path folder/sub/file.txt by creating all non-existent path parts as directories

	//  does NOT check by itself, whether rootDocument refers to the absolute path

	public static DocumentFile resolvePathCreatingDirs(File absolutePath, Uri rootDocument, Context cxt) {

		String rootPath = MyApplication.getRemovableStoragePath();

		if (rootPath == null)

			return null;

		// Compared case-insensitively, so the root path in any letter case maps straight to the
		// tree root.
		if (rootPath.equalsIgnoreCase(absolutePath.getAbsolutePath()))

			return DocumentFile.fromTreeUri(cxt, rootDocument);

		if (!absolutePath.getAbsolutePath().startsWith(rootPath + File.separator))

			return null;

		String relativePath = absolutePath.getAbsolutePath().substring(rootPath.length() + 1);

		DocumentFile current = DocumentFile.fromTreeUri(cxt, rootDocument);

		String[] parts = relativePath.split(File.separator);

		for (int i = 0; i < parts.length && current != null; i++) {

			DocumentFile current_ = current.findFile(parts[i]);

			if (current_ == null) {

				// Here every missing part, the last one included, is created as a directory.
				current = current.createDirectory(parts[i]);
			} else {
				current = current_;
			}
		}

		return current;

	}

	// for instance findExistingDocument(new File("/mnt/usb/NO NAME/folder/file.txt"), rootDocument, context)

	// will return a document object in the tree of rootDocument with the relative  path that points to the existent folder and will ignore and return the object of the last found parent

	//  does NOT check by itself, whether rootDocument refers to the absolute path

	public static DocumentFile findExistingDocument(File absolutePath, Uri rootDocument, Context cxt) {

		String rootPath = MyApplication.getRemovableStoragePath();

		if (rootPath == null)

			return null;

		if (rootPath.equalsIgnoreCase(absolutePath.getAbsolutePath())) {

			return DocumentFile.fromTreeUri(cxt, rootDocument);

		}

		// No prefix check is made here, so absolutePath is expected to lie under rootPath.
		String relativePath = absolutePath.getAbsolutePath().substring(rootPath.length() + 1);

		DocumentFile current = DocumentFile.fromTreeUri(cxt, rootDocument);

		String[] parts = relativePath.split(File.separator);

		// Nothing is created. For a/b/c where only a exists, the loop stops at b and returns the
		// document for a.
		for (int i = 0; i < parts.length; i++) {

			DocumentFile current_ = current.findFile(parts[i]);

			if (current_ == null) {
				break;
			} else {
				current = current_;
			}
		}

		return current;

	}

	public static boolean isDirectory(Uri data, Context cxt) {

		if (data == null)
			return false;

		// Gives false for a null URI or when no document can be built; otherwise it returns the
		// document's own answer.
		DocumentFile doc = DocumentFile.fromTreeUri(cxt, data);
		if (doc == null)
			return false;

		return doc.isDirectory();

	}

}
