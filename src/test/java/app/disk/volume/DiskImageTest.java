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

public class DiskImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A disk image read in 512-byte sectors. */
	static BlockDevice image(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		return new BlockDevice() {
			public void read(long sector, ByteBuffer buffer) throws IOException {
				byte[] bytes = new byte[buffer.remaining()];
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

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	static FsEntry root(BlockDevice device) throws IOException {
		ByteBuffer mbr = ByteBuffer.allocate(512);
		device.read(0, mbr);
		PartitionTable table = PartitionTable.parseMbr(mbr);
		PartitionView view = PartitionView.open(table.getPartitions().iterator().next(), device);
		assertNotNull(view);
		return view.getFileSystem().getRoot();
	}

	/** Reads a file as the HTTP server does: its data is loaded first. */
	static void assertHolds(FsEntry file, byte[] expected) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(expected.length);
		file.flush();
		file.read(0, data);
		assertArrayEquals(expected, data.array());
	}

	@Test
	public void readsAnNtfsVolumeWithResidentAndNonResidentFiles() throws Exception {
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

		FsEntry root = root(image(img));
		root.listChildren();
		assertEquals(0, root.getSubdirectories().size());
		assertEquals(2, root.getFiles().size());
		FsEntry bigFile = root.getFiles().get(0).getName().equals("big file.bin") ? root.getFiles().get(0) : root.getFiles().get(1);
		assertEquals(big.length, bigFile.getLength());
		assertHolds(bigFile, big);
	}

	@Test
	public void readsAFat32PartitionOfAnMbrDisk() throws Exception {
		File img = tmp.newFile("fat.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(40 << 20);
			ByteBuffer mbr = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			mbr.put(446 + 4, (byte) 0x0C).putInt(446 + 8, 2048).putInt(446 + 12, 79872);
			mbr.put(510, (byte) 0x55).put(511, (byte) 0xAA);
			f.write(mbr.array());
		}
		byte[] song = new byte[9000];
		new Random(2).nextBytes(song);
		File folder = tmp.newFolder("Mü sic");
		Files.write(new File(folder, "été song.mp3").toPath(), song);
		run("/usr/sbin/mkfs.vfat", "-F", "32", "-s", "1", "--offset", "2048", img.getPath());
		ProcessBuilder copy = new ProcessBuilder("mcopy", "-s", "-i", img.getPath() + "@@1M", folder.getPath(), "::/");
		copy.environment().put("MTOOLS_SKIP_CHECK", "1");
		assertEquals(0, copy.inheritIO().start().waitFor());

		FsEntry root = root(image(img));
		root.listChildren();
		assertEquals("Mü sic", root.getSubdirectories().get(0).getName());
		FsEntry dir = root.getSubdirectories().get(0);
		dir.listChildren();
		FsEntry file = dir.getFiles().get(0);
		assertEquals("été song.mp3", file.getName());
		assertHolds(file, song);
	}

	@Test
	public void readsAnEmptyExFatVolume() throws Exception {
		File img = tmp.newFile("exfat.img");
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength(8 << 20);
		}
		run("/usr/sbin/mkfs.exfat", "-L", "DRIVE", img.getPath());
		FsEntry root = root(image(img));
		assertEquals(0, root.listChildren().length);
	}
}
