/*
 * Defines whole-sector access to a device: read and write take a sector number, and getSectorSize
 * gives the bytes in each sector.
 */
package app.disk.device;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device read and written in whole sectors: offsets are sector numbers.
 */
public interface BlockDevice {
	public void read(long sector, ByteBuffer buffer) throws IOException;

	public void write(long sector, ByteBuffer buffer) throws IOException;

	public int getSectorSize();
}
