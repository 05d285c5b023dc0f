/*
 * Builds a FAT32 image with fat32-lib, reads its root folder through PartitionTable and
 * PartitionView, and serves those files from a ConnectionAcceptor on a loopback port. Each request
 * goes through ask on a fresh socket, and the assertions check the raw HTTP responses: status
 * lines, headers, ranges and bodies. shutdown runs in finally, so the server stops even when an
 * assertion fails.
 */
package app.server;

import app.disk.volume.FsEntry;
import app.disk.volume.PartitionTable;
import app.disk.volume.PartitionView;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import static app.disk.volume.DiskImageTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClientHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String ask(int port, String request) throws Exception {
		// Reading until the server closes the socket means ask returns only once the whole
		// response has been sent.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void answersGetHeadAndVideoRulesForTheFolder() throws Exception {
		File img = tmp.newFile("drive.img");
		FileDisk disk = FileDisk.create(img, 40L * 1024 * 1024);
		FatFileSystem fat = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
		fat.getRoot().addFile("my notes.txt").getFile().write(0, ByteBuffer.wrap("hello there".getBytes()));
		fat.getRoot().addFile("clip.mp4").getFile().write(0, ByteBuffer.wrap(new byte[300]));
		byte[] movie = new byte[50000];
		new java.util.Random(5).nextBytes(movie);
		fat.getRoot().addFile("movie.mp4").getFile().write(0, ByteBuffer.wrap(movie));
		// The file system is closed before the disk, so its data is in the image file before it is
		// read.
		fat.close();
		disk.close();
		ByteBuffer boot = ByteBuffer.allocate(512);
		// The formatter writes no partition table, yet parsing sector 0 is expected to yield the
		// volume as a partition.
		image(img).read(0, boot);
		FsEntry root = PartitionView.open(PartitionTable.parseMbr(boot).getPartitions().iterator().next(), image(img))
				.getFileSystem().getRoot();
		root.listChildren();

		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ConnectionAcceptor server = new ConnectionAcceptor(socket, null, 1024, root.getFiles(), true);
		server.start();
		try {
			int port = socket.getLocalPort();
			// The + in the path stands for a space, so this asks for "my notes.txt".
			String get = ask(port, "GET /my+notes.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(get, get.startsWith("HTTP/1.1 200 OK\r\n") && get.contains("Content-Type: text/plain")
					&& get.endsWith("\r\n\r\nhello there"));
			String head = ask(port, "HEAD /my%20notes.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
			// "hello there" is 11 bytes, and HEAD ends right after the headers with no body.
			assertTrue(head, head.contains("Content-Length: 11\r\n") && head.endsWith("\r\n\r\n"));
			String plain = ask(port, "GET /clip.mp4 HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(plain, plain.startsWith("HTTP/1.1 406 Not Acceptable"));
			// An open range from 100 runs to the last byte: 100-299 of 300.
			String range = ask(port, "GET /clip.mp4 HTTP/1.1\r\nRange: bytes=100-\r\n\r\n");
			assertTrue(range, range.contains("Content-Range: bytes 100-299/300") && range.contains("Content-Type: video/mp4"));
			// a bounded range of more than one chunk, its header the last line
			String part = ask(port, "GET /movie.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=1000-30999\r\n\r\n");
			// The inclusive range 1000-30999 holds 30000 bytes.
			assertTrue(part, part.contains("Content-Length: 30000\r\n") && part.contains("Content-Range: bytes 1000-30999/50000"));
			assertEquals(new String(movie, 1000, 30000, "UTF-8"), part.substring(part.indexOf("\r\n\r\n") + 4));
			// An unknown file gets no bytes at all before the connection closes.
			assertEquals("", ask(port, "GET /missing.txt HTTP/1.1\r\nHost: localhost\r\n\r\n"));
		} finally {
			server.shutdown();
		}
	}
}
