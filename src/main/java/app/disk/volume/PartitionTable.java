/*
 * Reads a disk's partition layout into PartitionEntry objects that PartitionView.open can mount.
 * parseMbr inspects a sector-0 buffer. A boot sector that itself carries an NTFS, exFAT or FAT32
 * signature yields one whole-device entry; otherwise the four primary slots are read. A 0xEE slot
 * stops parsing and only sets gpt. parseGpt reads the GPT header and entry array from the device
 * on its own, keeps the entries of one partition type, and types each entry by probing its first
 * sector.
 */
package app.disk.volume;

import app.disk.device.BlockDevice;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PartitionTable
{

    /**
     * True only when parseMbr found a file system signature in sector 0; the slot-table and GPT
     * paths leave it false.
     */
    public boolean valid = false;
    public List<PartitionEntry> partitions = new ArrayList<>();

    /**
     * Set when the MBR holds a 0xEE slot or the table came from parseGpt; partitionCount and
     * entrySize are filled only by parseGpt.
     */
    public boolean gpt = false;
    public int partitionCount = 0;
    public int entrySize = 0;

    private PartitionTable()
    {
        valid = false;
    }

    /**
     * parse mbr from a buffer
     *
     * @param mbr The MBR as a buffer
     * @return PartitionTable or null if the boot signature is missing
     */
    public static PartitionTable parseMbr(ByteBuffer mbr)
    {
        PartitionTable ret = new PartitionTable();
        // MBR fields are little-endian. The order is set on the caller's buffer itself, so it
        // stays changed after the call.
        mbr.order(ByteOrder.LITTLE_ENDIAN);
        // check boot signature
        if (mbr.get(510) != 0x55 || mbr.get(511) != (byte) 0xAA)
        {
            return null;
        }

        // check whether this is a EXFAT or NTFS volume
        // and return it as a special Partition of the type 0x07
        if ((mbr.get(3) == 'N') && (mbr.get(4) == 'T') && (mbr.get(5) == 'F') && (mbr.get(6) == 'S')
                || (mbr.get(3) == 'E') && (mbr.get(4) == 'X') && (mbr.get(5) == 'F') && (mbr.get(6) == 'A') && (mbr.get(7) == 'T'))
        {
            // Start sector 0 makes PartitionView read this volume from the device's first sector.
            // Type 0x07 sends it to the NTFS/exFAT branch of PartitionView.open.
            PartitionEntry part = new PartitionEntry((byte) 0, 0, 0);
            part.type = 0x07;
            ret.partitions.add(part);
            ret.valid = true;
            return ret;
        }

        // check whether this is a FAT32 volume
        // and return it as a special Partition of the type 0x0B
        else if ((mbr.get(82) == 'F') && (mbr.get(83) == 'A') && (mbr.get(84) == 'T') && (mbr.get(85) == '3') && (mbr.get(86) == '2'))
        {
            PartitionEntry part = new PartitionEntry((byte) 0, 0, 0);
            // 0x0B makes PartitionView.open mount this whole-device volume with the FAT32 driver.
            part.type = 0x0B;
            ret.partitions.add(part);
            ret.valid = true;
            return ret;
        }

        ret.valid = false;
        for (int i = 0; i < 4; i++)
        {
            // Slot i starts at 0x1BE + 16*i, e.g. slot 3 at 0x1EE (494). Within a slot, byte 4 is
            // the type, bytes 8-11 the start sector and bytes 12-15 the sector count.
            int offset = i * 16 + 0x1BE;
            if (offset >= 0x200)
            {
                return ret;
            }
            byte systemType = mbr.get(offset + 4);

            // Extended-partition slots are skipped, so logical partitions inside them are not
            // listed.
            if ((systemType == 0x05) || (systemType == 0x0F))
            {
                continue;
            }

            // Masking compares the unsigned byte value: the signed byte 0xEE is -18 and would
            // never equal the int 0xEE. A protective slot ends parsing and keeps any earlier slots
            // already in the list.
            if ((systemType & (0xFF)) == 0xEE)
            {
                ret.gpt = true;
                return ret;
            }

            if (offset + 8 >= 0x200)
            {
                return ret;
            }
            // Masked to read the 32-bit field unsigned, so 0x80000000 becomes 2147483648 rather
            // than a negative start.
            long startSector = mbr.getInt(offset + 8) & 0xFFFFFFFFL;

            if (offset + 12 >= 0x200)
            {
                return ret;
            }
            int sectorCount = mbr.getInt(offset + 12);
            // Every remaining slot is added, including empty ones of type 0, for which
            // PartitionView.open returns null.
            PartitionEntry part = new PartitionEntry(systemType, startSector, sectorCount);
            ret.partitions.add(part);
        }
        return ret;
    }

    /**
     * parse GPT data from a BlockDevice
     *
     * @return a GPT partition object, if parsing succeeded
     * @throws IOException if data could not be read from the BlockDevice
     */
    public static PartitionTable parseGpt(BlockDevice s) throws IOException
    {
        PartitionTable ret = new PartitionTable();

        ByteBuffer headerBuffer = ByteBuffer.allocate(512);
        // The header is read at index 1 and the entry array at index 2 below. Header offsets 80
        // and 84 hold the entry count and the size of one entry.
        s.read(1, headerBuffer);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ret.gpt = true;
        ret.partitionCount = headerBuffer.getInt(80);
        ret.entrySize = headerBuffer.getInt(84);

        // each entry must hold the type GUID and the starting LBA read below,
        // and the whole entry array must fit into a single buffer
        if (ret.partitionCount < 0 || ret.entrySize < 40
                || (long) ret.partitionCount * ret.entrySize > Integer.MAX_VALUE)
        {
            ret.partitionCount = 0;
            return ret;
        }
        
        // The whole array is read in one call, e.g. 128 entries of 128 bytes need a 16384-byte
        // buffer.
        ByteBuffer partitionBuffer = ByteBuffer.allocate(ret.partitionCount*ret.entrySize);
        s.read(2, partitionBuffer);
        partitionBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        ByteBuffer checkBuffer = ByteBuffer.allocate(512);
        byte systemType;
        
        for(int i = 0; i < ret.partitionCount; i++)
        {
            // Entries lie entrySize bytes apart. The first 16 bytes of each are the partition type
            // GUID, and offset 32 holds the starting LBA.
            int off = i * ret.entrySize;
        	// Only two little-endian 16-bit pieces of the type GUID are matched, so entries of any
        	// other type are never added.
        	if(((partitionBuffer.getShort(off) & 0xFFFF) == 0xA0A2) && ((partitionBuffer.getShort(off+4) & 0xFFFF) == 0xB9E5))
        	{
        		/* found microsoft data partition, checking for NTFS, EXFAT or Fat32 */
        		off += 32;
        		systemType = 0;
        		long start = partitionBuffer.getLong(off);
        		
        		((Buffer) checkBuffer).clear();
        		// checkBuffer is cleared just before this read so each probe fills all 512 bytes
        		// from position 0. The same signature tests as in parseMbr then pick the type.
        		s.read(start, checkBuffer);
        		if ((checkBuffer.get(3) == 'N') && (checkBuffer.get(4) == 'T') && (checkBuffer.get(5) == 'F') && (checkBuffer.get(6) == 'S')
                        || (checkBuffer.get(3) == 'E') && (checkBuffer.get(4) == 'X') && (checkBuffer.get(5) == 'F') && (checkBuffer.get(6) == 'A') && (checkBuffer.get(7) == 'T'))
                {
                    systemType = 0x07;
                }
                else if ((checkBuffer.get(82) == 'F') && (checkBuffer.get(83) == 'A') && (checkBuffer.get(84) == 'T') && (checkBuffer.get(85) == '3') && (checkBuffer.get(86) == '2'))
                {
                    systemType = 0x0B;
                }
        		// An entry whose first sector matches no signature is still added with type 0, for
        		// which PartitionView.open returns null.
        		PartitionEntry part = new PartitionEntry(systemType, start, 0);
        		ret.partitions.add(part);
        	}
        }
        
        return ret;
    }

    public Collection<PartitionEntry> getPartitions()
    {
        return partitions;
    }
}
