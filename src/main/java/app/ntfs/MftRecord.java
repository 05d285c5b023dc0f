/*
 * Finds an attribute of a requested type in a 1024-byte MFT record with the same walk as
 * AttributeHeader.parse, storing the header in attr. It adds one case: a match on type 0x90 stops
 * at once and attaches empty IndexHeader and IndexAllocation objects, which stay null for every
 * other result.
 */
package app.ntfs;

import java.nio.ByteBuffer;

public class MftRecord {
    public short size;
    public AttributeHeader attr;
    public IndexHeader index;
    public IndexAllocation indexAlloc;

    public MftRecord()
    {
        // parse keeps this attr and overwrites its fields as it moves from attribute to attribute.
        attr = new AttributeHeader();
    }
    public static MftRecord parse(int type, ByteBuffer record)
    {
        short offset;
        MftRecord info = new MftRecord();
        info.size = 0;
        offset = record.getShort(20);
        if (offset == 0) return null;
        // size ends as the matched attribute's offset from the start of the record.
        info.size += offset;
        if (offset < 0 || offset >= 1024 || offset + 4 >= 1024 || offset + 8 >= 1024 || offset + 9 >= 1024) return null;
        info.attr.type = record.getInt(offset);
        info.attr.recordLength = record.getInt(offset + 4);
        info.attr.residentFlag = record.get(offset + 8);
        info.attr.flag = record.get(offset + 9);
        for (;;) {
            if (offset + 16 >= 1024) return null;
            if (offset + 20 >= 1024) return null;
            if (offset + 32 >= 1024) return null;
            if (offset + 48 >= 1024) return null;

            if (info.attr.residentFlag == 0) {
                info.attr.residentInfo.valueLength = record.getInt(offset + 16);
                info.attr.residentInfo.valueOffset = record.getShort(offset + 20);
            }
            else {
                info.attr.nonResidentInfo.runListOffset = record.getShort(offset + 32);
                if (offset + 56 > 1024) return null;
                info.attr.nonResidentInfo.dataSize = record.getLong(offset + 48);
            }

            if (info.attr.type == type) {
                if (type == 0x30) {
                    short valueOffset = info.attr.residentInfo.valueOffset;
                    if (valueOffset < 0 || offset + valueOffset + 65 >= 1024) return null;
                    // A 0x30 match is accepted only when the byte 65 past its value start is not
                    // 2; otherwise the search continues.
                    if (record.get(valueOffset + offset + 65) != 2)
                        break;
                }
                else if (type == 0x90) {
                    info.index = new IndexHeader();
                    info.indexAlloc = new IndexAllocation();
                    break;
                }
                else if (type == 0x80) {
                    // A 0x80 match is accepted only when its flag byte is zero.
                    if (info.attr.flag == 0)
                        break;
                }
                else break;
            }

            info.attr.recordLength &= 0xffff;
            // A zero length, or one running past 1024 bytes, aborts rather than looping or reading
            // out of range.
            if (info.attr.recordLength == 0 || offset + info.attr.recordLength >= 1024) return null;
            offset += info.attr.recordLength;

            if (type < info.attr.type || offset >= 1024 || offset + 4 >= 1024 || offset + 8 >= 1024 || offset + 9 >= 1024) return null;

            info.size += info.attr.recordLength;
            info.attr.type = record.getInt(offset);
            info.attr.recordLength = record.getInt(offset + 4);
            info.attr.residentFlag = record.get(offset + 8);
            info.attr.flag = record.get(offset + 9);

            // A type of -1 marks the end of the attribute list, so the requested type was not
            // found.
            if (info.attr.type == -1) return null;
        }
        return info;
    }
}
