/*
 * Mounts an exFAT partition read-only by taking the locations of the FAT, the cluster heap and the
 * root directory from the boot sector, then exposes files and directories as Entry objects over
 * the partition. Each Entry reads its bytes either from a contiguous cluster run or by following
 * its FAT chain, which is loaded on the first read. listChildren reads a whole directory into
 * memory and parses its file, stream and name entry sets into child Entries.
 */
package app.disk.exfat;

import app.disk.volume.FileSystem;
import app.disk.volume.FsEntry;
import app.disk.volume.PartitionView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An exFAT partition, read only: boot sector, FAT chains or contiguous cluster runs, and
 * directory entry sets (file, stream extension and UTF-16 name entries).
 */
public class ExFatFileSystem implements FileSystem {
	private PartitionView partition;
	private long fatOffset;
	private long heapOffset;
	private long clusterCount;
	private int clusterSize;
	private long capacity;
	private Entry root;

	public static ExFatFileSystem mount(PartitionView partition) throws IOException {
		ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		partition.read(0, boot);
		// Byte 108 holds the power of two of the sector size, so a value of 9 gives 512 bytes;
		// byte 109 shifts that sector size up to the cluster size in the same way.
		int sectorSize = 1 << boot.get(108);

		ExFatFileSystem fs = new ExFatFileSystem();
		fs.partition = partition;
		// Sector counts are masked to unsigned 32 bits and turned into byte offsets within the
		// partition.
		fs.fatOffset = (boot.getInt(80) & 0xFFFFFFFFL) * sectorSize;
		fs.heapOffset = (boot.getInt(88) & 0xFFFFFFFFL) * sectorSize;
		fs.clusterCount = boot.getInt(92) & 0xFFFFFFFFL;
		fs.clusterSize = sectorSize << boot.get(109);
		// The volume length at offset 72 is a 64-bit sector count.
		fs.capacity = boot.getLong(72) * sectorSize;
		// the root directory has no stream entry: its length is that of its FAT chain
		long rootCluster = boot.getInt(96) & 0xFFFFFFFFL;
		// Mount walks the whole root FAT chain once, doing one 4-byte FAT read per root cluster.
		fs.root = fs.new Entry("", true, rootCluster, (long) fs.chain(rootCluster).size() * fs.clusterSize, false);
		return fs;
	}

	/** The clusters of a FAT chain, from first to the end-of-chain mark. */
	private ArrayList<Long> chain(long cluster) throws IOException {
		ArrayList<Long> clusters = new ArrayList<>();
		ByteBuffer next = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		// Stops at the first value outside the cluster numbers 2 to clusterCount+1, and the size
		// guard ends a chain that loops back on itself after clusterCount+1 entries.
		while (cluster >= 2 && cluster < clusterCount + 2 && clusters.size() <= clusterCount) {
			clusters.add(cluster);
			next.clear();
			// Each FAT entry is 4 bytes, so the successor of cluster 10 is read at fatOffset + 40.
			partition.read(fatOffset + cluster * 4, next);
			cluster = next.getInt(0) & 0xFFFFFFFFL;
		}
		return clusters;
	}

	public FsEntry getRoot() { return root; }

	public long getCapacity() { return capacity; }

	public boolean isValid() { return root != null; }

	public boolean isReadOnly() { return true; }

	public int getBlockSize() { return clusterSize; }

	class Entry implements FsEntry {
		private final String name;
		private final boolean directory;
		private final long firstCluster;
		private final long length;
		private final boolean contiguous;
		private ArrayList<Long> clusters;
		private final ArrayList<FsEntry> subdirectories = new ArrayList<>();
		private final ArrayList<FsEntry> files = new ArrayList<>();

		Entry(String name, boolean directory, long firstCluster, long length, boolean contiguous) {
			this.name = name;
			this.directory = directory;
			this.firstCluster = firstCluster;
			this.length = length;
			this.contiguous = contiguous;
		}

		public void read(long position, ByteBuffer buffer) throws IOException {
			// A fragmented entry builds its chain once and keeps it; a contiguous one finds each
			// cluster by adding the index to firstCluster.
			if (clusters == null && !contiguous) clusters = chain(firstCluster);
			while (buffer.hasRemaining() && position < length) {
				long index = position / clusterSize;
				long cluster = contiguous ? firstCluster + index : clusters.get((int) index);
				int inCluster = (int) (position % clusterSize);
				// Each step stays within one cluster, the caller's room and the entry's length:
				// with 4096-byte clusters, position 5000 and 10000 bytes wanted, inCluster is 904
				// and the step reads 3192 bytes.
				int count = (int) Math.min(Math.min(clusterSize - inCluster, buffer.remaining()), length - position);
				ByteBuffer part = buffer.slice();
				part.limit(count);
				// Heap clusters are numbered from 2, hence the cluster - 2 offset from the heap
				// start.
				partition.read(heapOffset + (cluster - 2) * clusterSize + inCluster, part);
				buffer.position(buffer.position() + count);
				position += count;
			}
		}

		public FsEntry[] listChildren() throws IOException {
			// The whole directory is read in one buffer, so its length must fit in an int.
			ByteBuffer data = ByteBuffer.allocate((int) length).order(ByteOrder.LITTLE_ENDIAN);
			read(0, data);
			subdirectories.clear();
			files.clear();
			for (int off = 0; off + 32 <= length; off += 32) {
				int type = data.get(off) & 0xFF;
				// A zero type byte ends the directory; entries of any other type than the file
				// entry are skipped one 32-byte slot at a time.
				if (type == 0) break;
				if (type != 0x85) continue;
				int secondaries = data.get(off + 1) & 0xFF;
				// The attribute flags sit at offset 4 of the file entry, and bit 0x10 marks a
				// directory.
				boolean isDir = (data.getShort(off + 4) & 0x10) != 0;
				int stream = off + 32;
				if (stream + 32 > length || (data.get(stream) & 0xFF) != 0xC0) continue;
				int nameLength = data.get(stream + 3) & 0xFF;
				StringBuilder entryName = new StringBuilder();
				// Each name entry carries 15 UTF-16 characters in 30 bytes; collection stops once
				// nameLength characters are gathered, the secondaries run out, or a non-name entry
				// appears.
				for (int n = 1; n < secondaries && entryName.length() < nameLength; n++) {
					int nameOff = stream + 32 * n;
					if (nameOff + 32 > length || (data.get(nameOff) & 0xFF) != 0xC1) break;
					byte[] chars = new byte[30];
					data.position(nameOff + 2);
					data.get(chars);
					entryName.append(new String(chars, StandardCharsets.UTF_16LE));
				}
				// Trims the padding of the last name entry: a 20-character name fills two entries,
				// 30 characters, and is cut to 20.
				entryName.setLength(Math.min(nameLength, entryName.length()));
				// The first cluster comes from stream offset 20 and the data length from offset
				// 24, and stream flag 0x02 selects contiguous reading.
				Entry child = new Entry(entryName.toString(), isDir, data.getInt(stream + 20) & 0xFFFFFFFFL,
						data.getLong(stream + 24), (data.get(stream + 1) & 0x02) != 0);
				(isDir ? subdirectories : files).add(child);
				// Skips the secondary entries; the loop header adds the final 32 bytes for the
				// file entry itself.
				off += 32 * secondaries;
			}
			// Directories come first, then files, each group in on-disk order.
			ArrayList<FsEntry> all = new ArrayList<>(subdirectories);
			all.addAll(files);
			return all.toArray(new FsEntry[0]);
		}

		public ArrayList<FsEntry> getSubdirectories() { return subdirectories; }

		public ArrayList<FsEntry> getFiles() { return files; }

		public void delete() { }

		public boolean isDirectory() { return directory; }

		/**
		 * Directories report zero even though their length field holds the byte count that
		 * listChildren reads.
		 */
		public long getLength() { return directory ? 0 : length; }

		public String getName() { return name; }

		public void flush() { }

		public void sync() { }

		public void close() { }
	}
}
