/*
 * Reads numbered 1024-byte MFT records from a block device. readRecord asks recordSector where a
 * record lies, reads it and repairs the per-sector fixups. recordSector rereads MFT record 0 on
 * every call, fixes it up, gets the runs of its type 0x80 attribute and maps the record number
 * onto a sector through them.
 */
package app.ntfs;

import app.disk.device.BlockDevice;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class MftReader {

    private BlockDevice mft;
    private BootSector boot;

    public MftReader(BlockDevice stream, BootSector bootSect)
    {
        mft = stream;
        boot = bootSect;
    }

    public void readRecord(long index, ByteBuffer record) throws IOException {

        long offset = recordSector(index) * boot.getBytesPerSector();
        mft.read(offset, record);
        // The record is read little-endian for the fixups, but the buffer is left big-endian on
        // return, so callers reading little-endian fields must reset the order.
        record.order(ByteOrder.LITTLE_ENDIAN);
        // Apply the update sequence fixups
        short updateOffset = record.getShort(4);
        // One fix value per sector: with 512-byte sectors a record spans 2 sectors.
        int updateSize = 1024 / boot.getBytesPerSector();
        int entryOffset = updateOffset;
        int fixupOffset = 0x01FE;
        for (int i = 0; i < updateSize; i++)
        {
            ++entryOffset; ++entryOffset;
            short fix = 0x0000;
            if (entryOffset >= 0 && entryOffset + 1 < 1024)
            {
                fix = record.getShort(entryOffset);
            } else { break; }

            if (updateOffset >= 0 && updateOffset + 1 < 1024 && fixupOffset + 1 < 1024)
            {
                if (record.getShort(updateOffset) == record.getShort(fixupOffset))
                {
                    // Write back the fix data from the array
                    record.putShort(fixupOffset, fix);
                    fixupOffset += boot.getBytesPerSector();
                }
            } else { break; }
        }
        record.order(ByteOrder.BIG_ENDIAN);
    }

    public long recordSector(long recordNumber) throws IOException {
        // Checked first because the divisions below use it.
        if (boot.getBytesPerSector() == 0)
            throw new IOException("Invalid bytes per sector in boot sector");
        // read the first record of the MFT
        ByteBuffer mftRecord = ByteBuffer.allocate(1024);
        // The record-0 term is always zero, so this is simply the MFT's first sector.
        long offset = (boot.getMftCluster() * boot.getSectorsPerCluster()) + (0 * (1024 / boot.getBytesPerSector()));
        mft.read(offset * boot.getBytesPerSector(), mftRecord);
        mftRecord.order(ByteOrder.LITTLE_ENDIAN);
        short updateOffset = mftRecord.getShort(4);
        int updateSize = 1024 / boot.getBytesPerSector();
        int entryOffset = updateOffset;
        int fixupOffset = 0x01FE;
        for (int i = 0; i < updateSize; i++)
        {
            ++entryOffset; ++entryOffset;
            short fix = 0x0000;
            if (entryOffset >= 0 && entryOffset + 1 < 1024)
            {
                fix = mftRecord.getShort(entryOffset);
            } else { break; }

            if (updateOffset >= 0 && updateOffset + 1 < 1024 && fixupOffset + 1 < 1024)
            {
                if (mftRecord.getShort(updateOffset) == mftRecord.getShort(fixupOffset))
                {
                    // Write back the fix data from the array
                    mftRecord.putShort(fixupOffset, fix);
                    fixupOffset += boot.getBytesPerSector();
                }
            } else { break; }
        }
        MftRecord record = new MftRecord();
        List<ClusterRun> clusterRuns;
        RunListReader reader = new RunListReader();
        clusterRuns = reader.readRuns(record, 0x80, mftRecord);
        if (clusterRuns.isEmpty())
            throw new IOException("No data runs found for the MFT");

        long currentLcn = 0;
        int currentRun = 0;

        // Despite its name, neededVcn counts sectors: record 450 with 512-byte sectors is sector
        // 900 of the MFT.
        long neededVcn = recordNumber * (1024 / boot.getBytesPerSector());
        long end;
        for (end = 0, currentRun = 0; currentRun < clusterRuns.size(); ++currentRun) {
            // end accumulates run lengths in sectors; the loop stops at the first run whose end
            // passes neededVcn.
            end += clusterRuns.get(currentRun).length * boot.getSectorsPerCluster();
            if (neededVcn < end) break;
        }
        if (currentRun >= clusterRuns.size())
            throw new IOException("Record " + recordNumber + " lies beyond the MFT's data runs");

        for (int run = 0; run <= currentRun; ++run) {
            currentLcn += clusterRuns.get(run).lcn * boot.getSectorsPerCluster();
        }
        // Worked example with 8 sectors per cluster, runs (length 100, lcn 1000) and (length 50,
        // lcn +200), and sector 900: end reaches 1200 at run 1, that run starts at (1000+200)*8 =
        // 9600, and 900 - (1200-400) = 100 gives sector 9700.
        currentLcn = currentLcn + (neededVcn - (end - clusterRuns.get(currentRun).length * boot.getSectorsPerCluster()));

        return currentLcn;
    }
}
