/*
 * Walks index blocks and gathers file references into a FileRefList. scanRuns gets the runs of
 * attribute type 0xA0 from the info record, reads each 4096-byte block those runs cover, repairs
 * its per-sector fixups and walks the entries in it. scanRecord does the same entry walk inside a
 * 1024-byte buffer. The public fields hold the values of the last entry visited and are
 * overwritten by each scan.
 */
package app.ntfs;

import app.disk.device.BlockDevice;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class FileRecordScanner {

    public long lastRef;
    public short attrLength;
    public byte lastFlags;
    public byte lastType;

    public void scanRuns(BlockDevice stream, BootSector boot, ByteBuffer info, FileRefList refs) throws IOException {

        ByteBuffer record = ByteBuffer.allocate(4096);
        long clusterOffset, position, recordSector;
        int r, c, recordOffset;
        RunListReader reader;
        List<ClusterRun> runs;
        // At least one record per cluster: 8 sectors per cluster with 512-byte sectors (recordSize
        // 8) gives 1, and 16 gives 2.
        int recordsPerCluster = Math.max(1, boot.getSectorsPerCluster() / boot.getRecordSize());
        MftRecord dataAttr;

        dataAttr = new MftRecord();
        reader = new RunListReader();
        runs = reader.readRuns(dataAttr, 0x00A0, info);
        if (runs == null || runs.size() == 0) return;

        for (r = 0, clusterOffset = 0; r < runs.size(); ++r) {
            // lcn values are summed, so each run's lcn is taken as relative to the previous run;
            // position is the run's first sector.
            clusterOffset += (runs.get(r).lcn);
            position = clusterOffset * boot.getSectorsPerCluster();

            for (c = 0; c < runs.get(r).length; ++c) {

                for (int rec = 0; rec < recordsPerCluster; ++rec) {
                    int startSector = c * boot.getSectorsPerCluster();
                    // Example: run at sector 800, cluster c 2, 8 sectors per cluster, rec 1,
                    // recordSize 8 gives 800 + 16 + 8 = 824.
                    recordSector = position + startSector + (rec * boot.getRecordSize());
                    record.clear();
                    stream.read(recordSector * boot.getBytesPerSector(), record);
                    record.order(ByteOrder.LITTLE_ENDIAN);
                    // "INDX"
                    if (record.getInt(0) == 0x58444E49)
                    {
                        // Apply the update sequence fixups
                        int updateOffset = (int)record.getShort(0x04) & 0xffff;
                        // The first stored fix value sits two bytes past updateOffset, because
                        // entryOffset is advanced before each read.
                        int entryOffset = updateOffset;
                        int fixupOffset = 0x01FE;
                        for (int i = 0; i < 8; i++)
                        {
                            ++entryOffset; ++entryOffset;
                            short fix = 0x0000;
                            if (entryOffset + 1 < 4096)
                            {
                                fix = record.getShort(entryOffset);
                            } else { break; }

                            // Each sector's last two bytes must equal the sequence value at
                            // updateOffset before they are replaced; fixupOffset moves only on a
                            // match, and eight steps end at 0x1FE + 7*512 = 4094, inside the
                            // buffer.
                            if (record.getShort(updateOffset) == record.getShort(fixupOffset))
                            {
                                // Write back the fix data from the array
                                record.putShort(fixupOffset, fix);
                                fixupOffset += 512;
                            }
                        }

                        // The entry start is relative to the header at byte 24: a stored 40 puts
                        // the first entry at 64.
                        recordOffset = record.getInt(24) + 24;

                        if (recordOffset >= 0 && recordOffset < 4096 && (recordOffset+4) < 4096 && (recordOffset +8) < 4096 && (recordOffset +12) < 4096)
                        {
                            lastRef = record.getLong(recordOffset);
                            attrLength = record.getShort(recordOffset + 8);
                            lastFlags = record.get(recordOffset + 12);
                            // Flag bit 0x02 on the first entry means no entries are collected from
                            // this block.
                            if ((lastFlags & 0x02) > 0) {
                                // Do nothing
                            } else {
                                if (recordOffset + 81 < 4096) {
                                    lastType = record.get(recordOffset + 81);
                                } else {
                                    // This break, like the two at the end of the block, leaves the
                                    // loop over records in the current cluster, so scanning
                                    // resumes with the next cluster.
                                    break;
                                }

                                for (; ; ) {
                                    // Keeps the low 48 bits: 0x0005000000001234 becomes 0x1234.
                                    long majorRef = lastRef & 0x0000FFFFFFFFFFFFL;
                                    // Entries whose byte at offset 81 is 2 are skipped but still
                                    // advance the walk.
                                    if (lastType == 0x02) {
                                        // Do nothing
                                    } else {
                                        refs.getRefs().add(majorRef);
                                    }
                                    // A zero length would never advance, and lengths of 0x8000 or
                                    // more read as negative shorts, so both end the walk.
                                    if (attrLength <= 0)
                                        break;
                                    recordOffset += attrLength;
                                    if (recordOffset < 4096 && (recordOffset +4) < 4096 && (recordOffset +8) < 4096 && (recordOffset +12) < 4096) {
                                        lastRef = record.getLong(recordOffset);
                                        attrLength = record.getShort(recordOffset + 8);
                                        lastFlags = record.get(recordOffset + 12);
                                        // A later entry with flag 0x02 ends the walk before its
                                        // reference is added.
                                        if ((lastFlags & 0x02) > 0)
                                            break;
                                    } else {
                                        break;
                                    }

                                    if (recordOffset + 81 < 4096) {
                                        lastType = record.get(recordOffset + 81);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else { break; }
                    } else { break; }

                }
            } // END for clusters
        } // For runs
    } //scanRuns


    // Collects the file references of the entries starting at recordOffset.
    public void scanRecord(int recordOffset, ByteBuffer record, FileRefList refs)
    {
        // Runs the same walk as scanRuns over a 1024-byte buffer; the caller chooses the first
        // entry's offset, and an out-of-range start adds nothing.
        if (recordOffset >= 0 && recordOffset < 1024 && (recordOffset +8) < 1024 && (recordOffset +12) < 1024)
        {
            lastRef = record.getLong(recordOffset);
            attrLength = record.getShort(recordOffset + 8);
            lastFlags = record.get(recordOffset + 12);
            if ((lastFlags & 0x02) > 0) {
                // Do nothing
            } else {
                if (recordOffset + 81 <= 1024) {
                    lastType = record.get(recordOffset + 81);
                } else {
                    return;
                }

                for (; ; ) {
                    long majorRef = lastRef & 0x0000FFFFFFFFFFFFL;
                    if (lastType == 0x02) {
                        // Do nothing
                    } else {
                        refs.getRefs().add(majorRef);
                    }
                    if (attrLength <= 0)
                        break;
                    recordOffset += attrLength;
                    if (recordOffset < 1024 && (recordOffset +4) < 1024 && (recordOffset +8) < 1024 && (recordOffset +12) < 1024) {
                        lastRef = record.getLong(recordOffset);
                        attrLength = record.getShort(recordOffset + 8);
                        lastFlags = record.get(recordOffset + 12);
                        if ((lastFlags & 0x02) > 0)
                            break;
                    } else {
                        break;
                    }

                    if (recordOffset + 81 <= 1024) {
                        lastType = record.get(recordOffset + 81);
                    } else {
                        break;
                    }
                }

            }
        }
    } // end scan record

}
