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
		ByteBuffer data = ByteBuffer.allocate(big.length);
		bigFile.flush();
		bigFile.read(0, data);
		assertArrayEquals(big, data.array());
	}
}
