/*
 * Tests the volume readers against real disk images that command-line tools (mkntfs, ntfscp,
 * mkfs.vfat, mcopy, mkfs.exfat) build in temporary files. Each test reads its image back through a
 * read-only BlockDevice with 512-byte sectors. Most tests wrap the volume in a one-partition MBR
 * disk, then call root, which parses sector 0, opens the first partition and returns its root
 * folder. A folder is listed with listChildren before its getFiles or getSubdirectories are used.
 * The exFAT test edits the formatted image directly through ExFatWriter, and the GPT test writes
 * its partition headers by hand.
 */
package app.disk.volume;

import app.disk.device.BlockDevice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DiskImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A disk image read in 512-byte sectors. */
	public static BlockDevice image(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		return new BlockDevice() {
			public void read(long sector, ByteBuffer buffer) throws IOException {
				byte[] bytes = new byte[buffer.remaining()];
				// The byte offset is sector times 512, so sector 2048 starts at byte 1048576;
				// readFully fills the whole remaining buffer or throws EOFException if the file
				// ends first.
				raf.seek(sector * 512);
				raf.readFully(bytes);
				buffer.put(bytes);
			}

			public void write(long sector, ByteBuffer buffer) {
				throw new UnsupportedOperationException();
			}

			public int getSectorSize() {
				return 512;
			}
		};
	}

	/** Runs a tool that makes or fills a disk image; mtools is told to take images as they are. */
	public static void run(String... command) throws Exception {
		// Merging stderr into stdout gives one stream to drain, and reading it fully before
		// waitFor keeps the tool from blocking on a full pipe; the output becomes the failure
		// message when the exit code is not 0.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("MTOOLS_SKIP_CHECK", "1");
		Process p = builder.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	static FsEntry root(BlockDevice device) throws IOException {
		ByteBuffer mbr = ByteBuffer.allocate(512);
		device.read(0, mbr);
		PartitionTable table = PartitionTable.parseMbr(mbr);
		// Only the first partition the table yields is opened; a table with none makes next throw
		// NoSuchElementException.
		PartitionView view = PartitionView.open(table.getPartitions().iterator().next(), device);
		assertNotNull(view);
		return view.getFileSystem().getRoot();
	}

	/** A disk whose MBR holds the volume as a type 0x07 partition from sector 2048. */
	File partitionOfMbrDisk(File volume) throws IOException {
		File disk = tmp.newFile("disk.img");
		// The 1 MiB buffer is 2048 sectors of 512 bytes, so the volume appended after it begins
		// exactly at the start sector written into the entry.
		ByteBuffer mbr = ByteBuffer.allocate(1 << 20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The first partition entry sits at byte 446, with the type at +4, the start sector at +8
		// and the sector count at +12; a 20 MiB volume gives 20971520 / 512 = 40960 sectors.
		mbr.put(446 + 4, (byte) 0x07).putInt(446 + 8, 2048).putInt(446 + 12, (int) (volume.length() / 512));
		mbr.put(510, (byte) 0x55).put(511, (byte) 0xAA);
		Files.write(disk.toPath(), mbr.array());
		Files.write(disk.toPath(), Files.readAllBytes(volume.toPath()), java.nio.file.StandardOpenOption.APPEND);
		return disk;
	}

	/** Reads a file as the HTTP server does: its data is loaded first. */
	static void assertHolds(FsEntry file, byte[] expected) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(expected.length);
		// The buffer is sized to the expected content, so a read that stops early leaves zero
		// bytes that fail the comparison.
		file.flush();
		file.read(0, data);
		assertArrayEquals(expected, data.array());
	}

	@Test
	public void readsAnNtfsPartitionWithResidentAndNonResidentFiles() throws Exception {
		File img = tmp.newFile("ntfs.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(20 << 20);
		}
		byte[] big = new byte[50000];
		new Random(1).nextBytes(big);
		Files.write(tmp.newFile("big.bin").toPath(), big);
		Files.write(tmp.newFile("small.txt").toPath(), "hello ntfs".getBytes());
		run("/usr/sbin/mkntfs", "-q", "-F", "-f", "-s", "512", "-c", "4096", img.getPath());
		run("/usr/sbin/ntfscp", "-f", img.getPath(), new File(tmp.getRoot(), "big.bin").getPath(), "big file.bin");
		run("/usr/sbin/ntfscp", "-f", img.getPath(), new File(tmp.getRoot(), "small.txt").getPath(), "small.txt");
		// named streams fill the root folder's record, so its attributes are listed in an attribute list
		Files.write(tmp.newFile("stream").toPath(), new byte[400]);
		for (int i = 0; i < 4; i++) {
			run("/usr/sbin/ntfscp", "-f", "-i", "-N", "s" + i, img.getPath(), new File(tmp.getRoot(), "stream").getPath(), "5");
		}

		FsEntry root = root(image(partitionOfMbrDisk(img)));
		root.listChildren();
		assertEquals(0, root.getSubdirectories().size());
		assertEquals(2, root.getFiles().size());
		FsEntry bigFile = root.getFiles().get(0).getName().equals("big file.bin") ? root.getFiles().get(0) : root.getFiles().get(1);
		FsEntry smallFile = root.getFiles().get(0) == bigFile ? root.getFiles().get(1) : root.getFiles().get(0);
		assertEquals(big.length, bigFile.getLength());
		assertHolds(bigFile, big);
		assertHolds(smallFile, "hello ntfs".getBytes());
		ByteBuffer part = ByteBuffer.allocate(4);
		// Starting at offset 6 skips the six bytes of "hello ", so the four-byte buffer receives
		// "ntfs".
		smallFile.read(6, part);
		assertEquals("ntfs", new String(part.array()));
	}

	@Test
	public void readsAnNtfsVolumeOf1024ByteSectors() throws Exception {
		File img = tmp.newFile("ntfs.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(20 << 20);
		}
		Files.write(tmp.newFile("notes.txt").toPath(), "kilobyte sectors".getBytes());
		// The volume's own sectors are 1024 bytes while the device still reads 512-byte sectors,
		// and partitionOfMbrDisk counts the partition in 512-byte units.
		run("/usr/sbin/mkntfs", "-q", "-F", "-f", "-s", "1024", "-c", "4096", img.getPath());
		run("/usr/sbin/ntfscp", "-f", img.getPath(), new File(tmp.getRoot(), "notes.txt").getPath(), "notes.txt");

		FsEntry root = root(image(partitionOfMbrDisk(img)));
		root.listChildren();
		assertEquals("notes.txt", root.getFiles().get(0).getName());
		assertHolds(root.getFiles().get(0), "kilobyte sectors".getBytes());
	}

	@Test
	public void readsAFat32PartitionOfAnMbrDisk() throws Exception {
		File img = tmp.newFile("fat.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(40 << 20);
			ByteBuffer mbr = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// The partition starts at sector 2048 and has 79872 sectors: 40 MiB is 81920 sectors
			// of 512 bytes, less the 2048 before the partition, so it runs to the end of the
			// image.
			mbr.put(446 + 4, (byte) 0x0C).putInt(446 + 8, 2048).putInt(446 + 12, 79872);
			mbr.put(510, (byte) 0x55).put(511, (byte) 0xAA);
			f.write(mbr.array());
		}
		byte[] song = new byte[9000];
		new Random(2).nextBytes(song);
		File folder = tmp.newFolder("Mü sic");
		Files.write(new File(folder, "été song.mp3").toPath(), song);
		// --offset 2048 places the file system at the partition's start, and -s 1 gives one-sector
		// clusters, so the 9000-byte song spans 18 clusters.
		run("/usr/sbin/mkfs.vfat", "-F", "32", "-s", "1", "--offset", "2048", img.getPath());
		run("mcopy", "-s", "-i", img.getPath() + "@@1M", folder.getPath(), "::/");

		FsEntry root = root(image(img));
		root.listChildren();
		assertEquals("Mü sic", root.getSubdirectories().get(0).getName());
		FsEntry dir = root.getSubdirectories().get(0);
		dir.listChildren();
		FsEntry file = dir.getFiles().get(0);
		assertEquals("été song.mp3", file.getName());
		assertHolds(file, song);
	}

	/** Writes exFAT entry sets and clusters into an image made by mkfs.exfat. */
	static class ExFatWriter {
		final RandomAccessFile raf;
		final long fatOffset;
		final long heapOffset;
		final int clusterSize;
		final long rootCluster;

		ExFatWriter(File img) throws IOException {
			raf = new RandomAccessFile(img, "rw");
			ByteBuffer boot = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			raf.readFully(boot.array());
			// Byte 108 holds the sector size as a power of two, so a value of 9 gives 512.
			int sector = 1 << boot.get(108);
			fatOffset = (long) boot.getInt(80) * sector;
			heapOffset = (long) boot.getInt(88) * sector;
			// Byte 109 is the cluster size as a power of two in sectors, so 512 << 3 gives 4096
			// bytes.
			clusterSize = sector << boot.get(109);
			rootCluster = boot.getInt(96);
		}

		long cluster(long n) {
			// Heap clusters are numbered from 2, so cluster 100 lies at heapOffset + 98 ×
			// clusterSize.
			return heapOffset + (n - 2) * clusterSize;
		}

		/** Links the clusters into a FAT chain, ending it after the last. */
		void chain(long... clusters) throws IOException {
			for (int i = 0; i < clusters.length; i++) {
				// Each four-byte FAT entry, indexed by cluster number, holds the next cluster and
				// the last holds -1; chain(110, 105, 120) writes 105 at entry 110, 120 at entry
				// 105 and -1 at entry 120.
				raf.seek(fatOffset + clusters[i] * 4);
				raf.write(ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
						.putInt(i + 1 < clusters.length ? (int) clusters[i + 1] : -1).array());
			}
		}

		/** Writes bytes across the clusters, one cluster after the other. */
		void data(byte[] bytes, long... clusters) throws IOException {
			// One cluster per pass while bytes remain: 10000 bytes in 4096-byte clusters go 4096,
			// 4096 and 1808 into three clusters, so clusters must name at least that many.
			for (int i = 0; i * clusterSize < bytes.length; i++) {
				raf.seek(cluster(clusters[i]));
				raf.write(bytes, i * clusterSize, Math.min(clusterSize, bytes.length - i * clusterSize));
			}
		}

		/** The file, stream extension and name entries of one file or folder. */
		static byte[] entrySet(String name, boolean directory, long firstCluster, long length, boolean contiguous) {
			// Names take 15 UTF-16 characters per name entry, rounded up: 11 characters need one
			// entry, 16 need two.
			int names = (name.length() + 14) / 15;
			ByteBuffer set = ByteBuffer.allocate(32 * (2 + names)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			set.put(0, (byte) 0x85).put(1, (byte) (1 + names)).putShort(4, (short) (directory ? 0x10 : 0x20));
			// The stream entry holds the name length, the first cluster and the length at bytes 40
			// and 56; contiguous sets byte 33 to 3 instead of 1, and the test leaves such files
			// without a FAT chain.
			set.put(32, (byte) 0xC0).put(33, (byte) (contiguous ? 3 : 1)).put(35, (byte) name.length())
					.putLong(40, length).putInt(52, (int) firstCluster).putLong(56, length);
			for (int i = 0; i < name.length(); i++) {
				set.put(64 + 32 * (i / 15), (byte) 0xC1).putChar(64 + 32 * (i / 15) + 2 + 2 * (i % 15), name.charAt(i));
			}
			return set.array();
		}
	}

	@Test
	public void readsExFatFilesFoldersAndChains() throws Exception {
		File img = tmp.newFile("exfat.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(8 << 20);
		}
		run("/usr/sbin/mkfs.exfat", "-c", "4096", "-L", "DRIVE", img.getPath());
		ExFatWriter w = new ExFatWriter(img);
		byte[] contiguous = new byte[10000];
		byte[] fragmented = new byte[9000];
		new Random(3).nextBytes(contiguous);
		new Random(4).nextBytes(fragmented);
		w.data(contiguous, 100, 101, 102);
		w.data(fragmented, 110, 105, 120);
		w.chain(110, 105, 120);
		// a folder of 50 files: 150 entries span two clusters, linked out of order
		ByteBuffer folder = ByteBuffer.allocate(2 * w.clusterSize);
		for (int i = 0; i < 50; i++) {
			// A name like "file 49.txt" has 11 characters and one name entry, so each set is 3
			// entries of 32 bytes; 50 sets take 4800 bytes, more than one 4096-byte cluster.
			folder.put(ExFatWriter.entrySet("file " + i + ".txt", false, 0, 0, true));
		}
		w.data(folder.array(), 130, 125);
		w.chain(130, 125);
		ByteBuffer root = ByteBuffer.allocate(w.clusterSize);
		w.raf.seek(w.cluster(w.rootCluster));
		w.raf.readFully(root.array());
		int free = 0;
		while (root.get(free) != 0) free += 32;
		root.position(free);
		root.put(ExFatWriter.entrySet("Ünïcode folder", true, 130, 2L * w.clusterSize, false));
		root.put(ExFatWriter.entrySet("a long name that takes two name entries.bin", false, 100, contiguous.length, true));
		root.put(ExFatWriter.entrySet("chained.bin", false, 110, fragmented.length, false));
		w.raf.seek(w.cluster(w.rootCluster));
		w.raf.write(root.array());
		w.raf.close();

		FsEntry rootDir = root(image(partitionOfMbrDisk(img)));
		rootDir.listChildren();
		assertEquals("Ünïcode folder", rootDir.getSubdirectories().get(0).getName());
		assertEquals("a long name that takes two name entries.bin", rootDir.getFiles().get(0).getName());
		assertHolds(rootDir.getFiles().get(0), contiguous);
		assertHolds(rootDir.getFiles().get(1), fragmented);
		FsEntry sub = rootDir.getSubdirectories().get(0);
		assertEquals(50, sub.listChildren().length);
		assertEquals("file 49.txt", sub.getFiles().get(49).getName());
	}

	@Test
	public void findsTheFat32PartitionOfAGptDisk() throws Exception {
		File img = tmp.newFile("gpt.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(40 << 20);
			ByteBuffer head = ByteBuffer.allocate(3 * 512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// Sector 0 holds one MBR entry of type 0xEE from sector 1, and the test expects
			// parseMbr to flag this disk as GPT.
			head.put(446 + 4, (byte) 0xEE).putInt(446 + 8, 1).put(510, (byte) 0x55).put(511, (byte) 0xAA);
			head.put(512, "EFI PART".getBytes()).putInt(512 + 80, 4).putInt(512 + 84, 128);
			// Microsoft basic data partition EBD0A0A2-B9E5-4433-87C0-68B6B72699C7 from sector 2048
			head.putInt(1024, 0xEBD0A0A2).putShort(1028, (short) 0xB9E5).putShort(1030, (short) 0x4433).putLong(1024 + 32, 2048);
			f.write(head.array());
		}
		run("/usr/sbin/mkfs.vfat", "-F", "32", "--offset", "2048", img.getPath());
		File song = tmp.newFile("song.mp3");
		Files.write(song.toPath(), "la la".getBytes());
		run("mcopy", "-i", img.getPath() + "@@1M", song.getPath(), "::/");

		BlockDevice device = image(img);
		ByteBuffer mbr = ByteBuffer.allocate(512);
		device.read(0, mbr);
		assertTrue(PartitionTable.parseMbr(mbr).gpt);
		PartitionTable gpt = PartitionTable.parseGpt(device);
		FsEntry root = PartitionView.open(gpt.getPartitions().iterator().next(), device).getFileSystem().getRoot();
		root.listChildren();
		// Compared without regard to case, so a name stored in capitals also passes.
		assertTrue(root.getFiles().get(0).getName().equalsIgnoreCase("song.mp3"));
	}
}
