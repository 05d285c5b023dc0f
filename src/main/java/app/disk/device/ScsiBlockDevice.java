/*
 * Reads and writes a USB drive in whole blocks by sending command blocks over two bulk endpoints.
 * The constructor first asks the drive for its block size. read and write split each buffer into
 * commands of at most 16384 bytes, rounded down to whole blocks. All traffic goes through the
 * synchronized command method, which sends the wrapper, moves the data in the requested direction,
 * then checks the status byte.
 */
package app.disk.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A USB mass-storage drive spoken to with SCSI commands over the bulk-only transport: each
 * command is a command block wrapper, then its data, then a command status wrapper. One command
 * runs at a time, whichever thread sends it.
 */
public class ScsiBlockDevice implements BlockDevice {
	/**
	 * Upper bound in bytes per command before rounding to whole blocks; with 512-byte blocks one
	 * command carries 32 blocks.
	 */
	private static final int MAX_TRANSFER = 16384;
	private final UsbDeviceConnection connection;
	private final UsbEndpoint in;
	private final UsbEndpoint out;
	/**
	 * Incremented before each command so every wrapper carries a new tag; it is never reset.
	 */
	private int tag = 0;
	private int blockSize = 512;

	public ScsiBlockDevice(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) throws IOException {
		this.connection = connection;
		this.in = in;
		this.out = out;
		ByteBuffer capacity = ByteBuffer.allocate(8);
		// The 8-byte answer keeps ByteBuffer's default big-endian order, so bytes 4 to 7 give the
		// block size that replaces the 512 default.
		command(new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, true);
		blockSize = capacity.getInt(4);
	}

	@Override
	public void read(long sector, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// Rounds down to whole blocks but never below one: with 512-byte blocks, 1000 bytes
			// left gives 1 block and 100 bytes also gives 1, so the last command can fetch more
			// than the caller asked for.
			int blocks = Math.max(1, Math.min(MAX_TRANSFER, buffer.remaining()) / blockSize);
			ByteBuffer data = ByteBuffer.allocate(blocks * blockSize);
			command(readWrite(0x28, sector, blocks), data, true);
			// command leaves data's position at 0, so only as many bytes as the caller has room
			// for are copied from the start; the rest of a final partial block is dropped.
			data.limit(Math.min(data.capacity(), buffer.remaining()));
			buffer.put(data);
			sector += blocks;
		}
	}

	@Override
	public void write(long sector, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			int blocks = Math.max(1, Math.min(MAX_TRANSFER, buffer.remaining()) / blockSize);
			ByteBuffer data = ByteBuffer.allocate(blocks * blockSize);
			if (buffer.remaining() < data.capacity()) {
				// a partial block keeps the rest of what the drive holds
				read(sector, data);
				// Resets position to 0 after the read so the caller's bytes overwrite the start of
				// the block and the unread tail is written back unchanged.
				data.clear();
			}
			int count = Math.min(data.capacity(), buffer.remaining());
			// Copies straight from the backing array, so buffer must be array-backed; its position
			// is then advanced by hand.
			data.put(buffer.array(), buffer.arrayOffset() + buffer.position(), count);
			buffer.position(buffer.position() + count);
			data.clear();
			command(readWrite(0x2A, sector, blocks), data, false);
			sector += blocks;
		}
	}

	@Override
	public int getSectorSize() {
		return blockSize;
	}

	private static byte[] readWrite(int opcode, long lba, int blocks) {
		// Big-endian block address in bytes 2 to 5 and block count in bytes 7 and 8, so only the
		// low 32 bits of lba and 16 bits of blocks are sent.
		return new byte[] {(byte) opcode, 0, (byte) (lba >> 24), (byte) (lba >> 16), (byte) (lba >> 8), (byte) lba,
				0, (byte) (blocks >> 8), (byte) blocks, 0};
	}

	private synchronized void command(byte[] cdb, ByteBuffer data, boolean dataIn) throws IOException {
		ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		// The little-endian wrapper takes its data length from data.remaining(), and flag 0x80
		// marks a transfer from the drive to the host.
		cbw.putInt(0x43425355).putInt(++tag).putInt(data.remaining())
				.put((byte) (dataIn ? 0x80 : 0)).put((byte) 0).put((byte) cdb.length).put(cdb);
		if (connection.bulkTransfer(out, cbw.array(), 31, 5000) != 31) {
			throw new IOException("USB command not sent");
		}
		byte[] bytes = data.array();
		int done = 0;
		// Loops because one bulk transfer may move fewer bytes than asked; a zero or negative
		// count fails the command.
		while (done < data.remaining()) {
			int n = connection.bulkTransfer(dataIn ? in : out, bytes, data.arrayOffset() + data.position() + done,
					data.remaining() - done, 5000);
			if (n <= 0) {
				throw new IOException("USB data transfer failed");
			}
			done += n;
		}
		byte[] csw = new byte[13];
		// A short status read or a nonzero status byte at index 12 fails the whole command.
		if (connection.bulkTransfer(in, csw, 13, 5000) != 13 || csw[12] != 0) {
			throw new IOException("USB command failed");
		}
	}
}
