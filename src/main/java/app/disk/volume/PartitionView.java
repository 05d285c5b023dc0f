/*
 * Exposes one partition of a BlockDevice as its own BlockDevice, shifting sector indexes by the
 * partition's start, and mounts the matching file system on it. open builds the view from a
 * PartitionEntry and hands the view itself to the FAT32, NTFS or exFAT mount. Every read and write
 * the driver makes therefore passes through read and write here.
 */
package app.disk.volume;

import app.disk.device.BlockDevice;
import app.disk.exfat.ExFatFileSystem;
import app.disk.fat32.Fat32FileSystem;
import app.ntfs.NtfsFileSystem;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PartitionView implements BlockDevice
{
	private BlockDevice device;
	/**
	 * Start sector of the partition on the underlying device, added to every computed sector
	 * index.
	 */
	private long offset;
	private int sectorSize;
	private FileSystem fileSystem;

	public static PartitionView open(PartitionEntry entry, BlockDevice device) throws IOException
	{
		byte type = entry.getType();

		if ((type == 0x0b) || (type == 0x0c))
        {
            PartitionView p = new PartitionView();

            p.offset = entry.getStartSector();
            p.device = device;
            p.sectorSize = device.getSectorSize();
    		
			p.fileSystem = Fat32FileSystem.mount(p);
    		
            return p;
        }
		else if (type == 0x07)
        {
        	PartitionView p = new PartitionView();
        	p.offset = entry.getStartSector();
            p.device = device;
            p.sectorSize = device.getSectorSize();
    		
            ByteBuffer buf = ByteBuffer.allocate(512);
    		p.read(0, buf);
    		buf.order(ByteOrder.LITTLE_ENDIAN);
    		
    		// Little-endian int at offset 3, the first four bytes of the name field that
    		// PartitionTable also checks.
    		long magicNumber = buf.getInt(3);
    		
    		// NTFS Volume
			if (magicNumber == 0x5346544E) // "NTFS"
			{
				p.fileSystem = NtfsFileSystem.mount(p);
				// An NTFS volume is returned only when the driver mounted it read-only; otherwise
				// open gives null.
				if(!p.fileSystem.isReadOnly()) {
					return null;
				}
			}
			// EXFAT Volume
			else if (magicNumber == 0x41465845)	//"EXFA"
			{
				p.fileSystem = ExFatFileSystem.mount(p);
			}
    		
            // A 0x07 volume with neither signature still returns a view, and its getFileSystem
            // gives null.
            return p;
        }
		return null;
	}
	
	@Override
	public void read(long sector, ByteBuffer buffer) throws IOException
	{
		int size = sectorSize;
		// The position is taken in bytes. With 512-byte sectors, offset 2048 and position 700, s
		// is 2049: the first 188 bytes of that sector are skipped, up to 324 are copied, and the
		// rest comes from sector 2050.
		long s = (sector/size) + offset;
		if (sector % size != 0)
		{
			ByteBuffer buf = ByteBuffer.allocate(size);
			device.read(s, buf);
			((Buffer) buf).clear();
			((Buffer) buf).position((int)(sector % sectorSize));
			((Buffer) buf).limit(Math.min(size, buf.position() + buffer.remaining()));
			buffer.put(buf);
			s++;
		}
		
		if(buffer.remaining() > 0)
			device.read(s, buffer);
	}

	@Override
	public void write(long sector, ByteBuffer buffer) throws IOException
	{
		int size = sectorSize;
		long s = (sector/size) + offset;
		if (sector % size != 0)
		{
			// The unaligned head sector is read, patched and written back whole, so bytes before
			// the position keep their old contents. buffer must be array-backed, because its array
			// is copied directly.
			ByteBuffer buf = ByteBuffer.allocate(size);
			device.read(s, buf);
			((Buffer) buf).clear();
			((Buffer) buf).position((int)(sector % sectorSize));
			int count = Math.min(buf.remaining(), buffer.remaining());
			buf.put(buffer.array(), buffer.position(), count);
			((Buffer) buffer).position(buffer.position() + count);
			((Buffer) buf).clear();
			device.write(s, buf);
			s++;
		}

		if(buffer.remaining() > 0)
			device.write(s, buffer);
	}
	
	@Override
	public int getSectorSize()
	{
		return device.getSectorSize();
	}
	
	public FileSystem getFileSystem()
	{
		return fileSystem;
	}
}
