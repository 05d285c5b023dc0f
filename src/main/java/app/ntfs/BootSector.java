/*
 * Reads the volume geometry and MFT location from a boot sector buffer, and marks the result
 * invalid when the signature at byte 3 does not match; parse is the only way to build one.
 */
package app.ntfs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BootSector {

    private short bytesPerSector;
    private byte sectorsPerCluster;
    private long totalSectors;
    private long mftCluster;
    private int clustersPerRecord;
    private int clustersPerIndex;
    private int recordSize;
    private boolean valid = true;

    private BootSector()
    {
    }

    public static BootSector parse(ByteBuffer bootSectorBuffer)
    {
        BootSector bootSectorObj = new BootSector();

        // Sets the caller's buffer to little-endian as a side effect, and the later clear() keeps
        // that order.
        bootSectorBuffer.order(ByteOrder.LITTLE_ENDIAN);

        bootSectorObj.bytesPerSector = bootSectorBuffer.getShort(11);
        bootSectorObj.sectorsPerCluster = bootSectorBuffer.get(13);
        bootSectorObj.totalSectors = bootSectorBuffer.getLong(40);
        bootSectorObj.mftCluster = bootSectorBuffer.getLong(48);

        bootSectorObj.clustersPerRecord = bootSectorBuffer.getInt(64);
        bootSectorObj.clustersPerIndex = bootSectorBuffer.getInt(0x44);
        // sectors per 4096-byte index record
        bootSectorObj.recordSize = 4096 / bootSectorObj.getBytesPerSector();

        // clear() resets only position and limit; the signature read below is absolute, so it does
        // not depend on them.
        bootSectorBuffer.clear();

        int bbsByteOffset = 0x0003;
        // "NTFS" 0x4E 0x54 0x46 0x53
        // 0x4E = 78 + 0x54 = 84 + 0x46 = 70 + 0x53 = 83
        int cmpBytes = 1397118030;
        int shBoot = bootSectorBuffer.getInt(bbsByteOffset);

        if (shBoot != cmpBytes)
        {
            bootSectorObj.valid = false;
        }

        return bootSectorObj;
    }

    public int getBytesPerSector()
    {
        // Masks to unsigned, so a stored short of -32768 reads as 32768.
        return bytesPerSector & 0x0000ffff;
    }

    public boolean isValid()
    {
        return valid;
    }

    public long getMftCluster() {

        return mftCluster;
    }

    public int getSectorsPerCluster()
    {
        return sectorsPerCluster & 0x00ff;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public long getTotalSectors()
    {
        return totalSectors;
    }
}
