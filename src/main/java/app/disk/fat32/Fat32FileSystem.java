/*
 * Mounts a FAT partition through fat32-lib by wrapping the PartitionView in the library's
 * BlockDevice, opened read-only, and wraps the library's directories and entries in FsEntry
 * objects. The root Entry has no parent and no directory entry. Children are built by
 * listChildren, which must run before getSubdirectories or getFiles hold anything.
 */
package app.disk.fat32;

import app.disk.volume.FileSystem;
import app.disk.volume.FsEntry;
import app.disk.volume.PartitionView;
import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A FAT32 partition read through fat32-lib, which reads the partition by byte offsets.
 */
public class Fat32FileSystem implements FileSystem {
	private FatFileSystem fat;
	private FsEntry root;
	private int blockSize;

	public static Fat32FileSystem mount(final PartitionView partition) throws IOException {
		ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		partition.read(0, boot);
		// The partition size is the unsigned 32-bit total sector count at offset 32 times the
		// bytes per sector at offset 11.
		final long size = (boot.getInt(32) & 0xFFFFFFFFL) * (boot.getShort(11) & 0xFFFF);

		Fat32FileSystem fs = new Fat32FileSystem();
		// Cluster size in bytes is bytes per sector times the sectors per cluster at offset 13,
		// for example 512 * 8 = 4096.
		fs.blockSize = (boot.getShort(11) & 0xFFFF) * (boot.get(13) & 0xFF);
		// The anonymous device forwards byte offsets straight to the partition, and the true
		// argument opens the library read-only.
		fs.fat = FatFileSystem.read(new BlockDevice() {
			public long getSize() { return size; }
			public void read(long offset, ByteBuffer dest) throws IOException { partition.read(offset, dest); }
			public void write(long offset, ByteBuffer src) throws IOException { partition.write(offset, src); }
			public void flush() { }
			public int getSectorSize() { return partition.getSectorSize(); }
			public void close() { }
			public boolean isClosed() { return false; }
			public boolean isReadOnly() { return true; }
		}, true);
		fs.root = new Entry(null, null, fs.fat.getRoot());
		return fs;
	}

	public FsEntry getRoot() { return root; }

	public long getCapacity() { return fat.getTotalSpace(); }

	public boolean isValid() { return root != null; }

	public boolean isReadOnly() { return true; }

	public int getBlockSize() { return blockSize; }

	static class Entry implements FsEntry {
		private final FsDirectory parent;
		private final FsDirectoryEntry entry;
		private final FsDirectory dir;
		private final ArrayList<FsEntry> subdirectories = new ArrayList<>();
		private final ArrayList<FsEntry> files = new ArrayList<>();

		Entry(FsDirectory parent, FsDirectoryEntry entry, FsDirectory dir) {
			this.parent = parent;
			this.entry = entry;
			this.dir = dir;
		}

		public void read(long position, ByteBuffer buffer) throws IOException {
			entry.getFile().read(position, buffer);
		}

		public FsEntry[] listChildren() throws IOException {
			subdirectories.clear();
			files.clear();
			for (FsDirectoryEntry e : dir) {
				// Skips the dot entries so a directory lists neither itself nor its parent.
				if (e.getName().equals(".") || e.getName().equals("..")) continue;
				// Directories keep the library's directory object, which is what makes isDirectory
				// true; files pass null.
				if (e.isDirectory()) subdirectories.add(new Entry(dir, e, e.getDirectory()));
				else files.add(new Entry(dir, e, null));
			}
			ArrayList<FsEntry> all = new ArrayList<>(subdirectories);
			all.addAll(files);
			return all.toArray(new FsEntry[0]);
		}

		public ArrayList<FsEntry> getSubdirectories() { return subdirectories; }

		public ArrayList<FsEntry> getFiles() { return files; }

		/**
		 * Removes the entry by name from the directory it was listed in.
		 */
		public void delete() throws IOException { parent.remove(entry.getName()); }

		public boolean isDirectory() { return dir != null; }

		public long getLength() {
			try {
				// A library read error is reported as a length of 0 instead of being thrown.
				return dir != null ? 0 : entry.getFile().getLength();
			} catch (IOException e) {
				return 0;
			}
		}

		/**
		 * The root has no directory entry and reports an empty name.
		 */
		public String getName() { return entry == null ? "" : entry.getName(); }

		public void flush() { }

		public void sync() { }

		public void close() { }
	}
}
