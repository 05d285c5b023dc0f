/*
 * Locates one attribute inside a 1024-byte MFT record buffer and captures its header fields. parse
 * starts at the first-attribute offset stored at byte 20 and walks from attribute to attribute by
 * each record length until it finds the requested type that also passes a per-type test. It
 * returns null on a bound overrun, a zero length, the -1 end marker, or once the walk has moved
 * past the requested type.
 */
package app.ntfs;

import java.nio.ByteBuffer;

public class AttributeHeader {

    public short totalSize;
    public int type;
    public int recordLength;
    public byte residentFlag;
    public byte flag;
    /**
     * Both holders exist from construction, so parse can fill either without a null check; the one
     * not matching the current attribute keeps values from an earlier attribute.
     */
    public ResidentInfo residentInfo;
    public NonResidentInfo nonResidentInfo;

    public class ResidentInfo
    {
        public int valueLength;
        public short valueOffset;
    }
    public class NonResidentInfo
    {
        public short runListOffset;
        public long dataSize;
    }

    public AttributeHeader()
    {
        residentInfo = new ResidentInfo();
        nonResidentInfo = new NonResidentInfo();
    }

    public static AttributeHeader parse(int type, ByteBuffer record)
    {
        short offset;
        AttributeHeader info = new AttributeHeader();
        info.totalSize = 0;
        offset = record.getShort(20);
        if (offset == 0) return null;
        // totalSize ends as the matched attribute's offset: a first offset of 56 plus one skipped
        // length of 96 gives 152.
        info.totalSize += offset;
        if (offset < 0 || offset >= 1024 || offset + 4 >= 1024 || offset + 8 >= 1024 || offset + 9 >= 1024) return null;
        info.type = record.getInt(offset);
        info.recordLength = record.getInt(offset + 4);
        info.residentFlag = record.get(offset + 8);
        info.flag = record.get(offset + 9);
        for (;;) {
            if (offset + 16 >= 1024) return null;
            if (offset + 20 >= 1024) return null;
            if (offset + 32 >= 1024) return null;
            if (offset + 48 >= 1024) return null;

            if (info.residentFlag == 0) {
                info.residentInfo.valueLength = record.getInt(offset + 16);
                info.residentInfo.valueOffset = record.getShort(offset + 20);
            }
            else {
                info.nonResidentInfo.runListOffset = record.getShort(offset + 32);
                if (offset + 56 > 1024) return null;
                info.nonResidentInfo.dataSize = record.getLong(offset + 48);
            }

            if (info.type == type) {
                if (type == 0x30) {
                    short valueOffset = info.residentInfo.valueOffset;
                    if (valueOffset < 0 || offset + valueOffset + 65 >= 1024) return null;
                    if (record.get(valueOffset + offset + 65) != 2)
                        break;
                }
                else if (type == 0x80) {
                    if (info.flag == 0)
                        break;
                }
                else break;
            }

            // Only the low 16 bits count as the length, so a stored 0x00010060 advances by 96.
            info.recordLength &= 0xffff;
            if (info.recordLength == 0 || offset + info.recordLength >= 1024) return null;
            offset += info.recordLength;

            // Attributes are taken as sorted by type, so passing a type above the requested one
            // ends the search; info.type here is still the attribute just left.
            if (type < info.type || offset >= 1024 || offset + 4 >= 1024 || offset + 8 >= 1024 || offset + 9 >= 1024) return null;

            info.totalSize += info.recordLength;
            info.type = record.getInt(offset);
            info.recordLength = record.getInt(offset + 4);
            info.residentFlag = record.get(offset + 8);
            info.flag = record.get(offset + 9);

            if (info.type == -1) return null;
        }
        return info;
    }
}
