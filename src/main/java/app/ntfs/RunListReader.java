/*
 * Walks the attribute headers of one 1024-byte MFT record, starting at the offset stored at byte
 * 20, and decodes the run list of the first non-resident attribute of the requested type into
 * ClusterRun objects of length and signed offset. Each header it reads is written into the
 * caller's mft.attr, which is shared state the caller can inspect afterwards. Every field read is
 * bounds-checked against 1024, and a field that would cross that limit ends decoding early. The
 * result is null when the first attribute offset is zero or out of range, and otherwise a list
 * that may be empty.
 */
package app.ntfs;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunListReader
{
  //Parses the run list of the first non-resident attribute of the given type
  public List<ClusterRun> readRuns(MftRecord mft, int type, ByteBuffer record){

    List<ClusterRun> runList = new ArrayList<ClusterRun>();
    // Two 8-byte scratch buffers, reused for every run: reader assembles the length field and
    // reader2 the offset field, each padded to a full long so getLong can read it back.
    ByteBuffer reader = ByteBuffer.allocate(8);
    ByteBuffer reader2 = ByteBuffer.allocate(8);

    short attrOffset = record.getShort(20); //Fixed for all records

    // A zero offset gives null rather than an empty list, so callers have to handle both results.
    if(attrOffset == 0)
        return null;

    // Every read in this method is kept below 1024, the assumed record size.
    if(attrOffset >= 1024 || (attrOffset + 4) >= 1024 || (attrOffset + 8) >= 1024)
        return null;

    // These writes go into the caller's mft.attr, so after the call it holds the last attribute
    // header this method read.
    mft.attr.type = record.getInt(attrOffset);
    mft.attr.recordLength = record.getInt(attrOffset + 4);
    mft.attr.residentFlag = record.get(attrOffset + 8);

    do
    {
        // A nonzero flag means non-resident; resident attributes have no run list and are skipped.
        if (mft.attr.residentFlag != 0)
        {
            // The run-list offset is a short at byte 32 of a non-resident header; when that would
            // pass the limit, the list returned is still empty, because only one matching
            // attribute is ever decoded.
            if((attrOffset + 32) >= 1024)
                return runList;

            mft.attr.nonResidentInfo.runListOffset = record.getShort(attrOffset + 32);

            if (mft.attr.type == type)
            {
                if((attrOffset + mft.attr.nonResidentInfo.runListOffset + 0) >= 1024)
                    return runList;

                byte runHeader = record.get(attrOffset + mft.attr.nonResidentInfo.runListOffset + 0);

                // i is a byte index relative to the run list's start. The header sits at 0, so the
                // increment below moves to the first length byte.
                int i = 0;

                // A zero header byte ends the run list.
                while(runHeader != 0)
                {   //Low nibble: size of the length field, high nibble: size of the offset field
                    i++;

                    // Example: header 0x31 gives a 1-byte length field and a 3-byte offset field.
                    byte nibble1 =
                            (byte)(runHeader & 0xf);
                    byte nibble2 =
                            (byte)((byte)(runHeader & 0xf0) >> 4);

                    byte [] buff1 = reader.array();

                    ((Buffer) reader).clear();
                    // clear() only resets position and limit, so the backing array is zeroed as
                    // well; otherwise high bytes from a longer earlier run would leak into this
                    // value.
                    Arrays.fill(buff1, (byte)0);

                    byte [] buff2 = reader2.array();

                    ((Buffer) reader2).clear();
                    Arrays.fill(buff2, (byte)0);

                    // Bytes go from index 0 into a zeroed little-endian buffer, so the unread high
                    // bytes stay zero. Example: header 0x21, length byte 0x18 and offset bytes
                    // 0x34 0x56 give runSize 24 and offset 0x5634.
                    reader.order(ByteOrder.LITTLE_ENDIAN);
                    for(int n = 0; n < nibble1; n++)
                    {   //Run length, little endian

                        // A field that would cross the limit is cut short, and the bytes read so
                        // far still form the value.
                        if((attrOffset + mft.attr.nonResidentInfo.runListOffset + i) >= 1024)
                            break;

                        // i++ consumes each byte in turn, so after both loops i points just past
                        // the offset field, at the next run header.
                        reader.put(n, record.get(attrOffset + mft.attr.nonResidentInfo.runListOffset + i++));
                    }

                    // put(n, ...) is absolute, so the position is still 0 and getLong reads all 8
                    // bytes.
                    long runSize = reader.getLong();

                    // A run with no offset bytes adds no ClusterRun; its length is consumed and
                    // dropped.
                    if(nibble2 > 0)
                    {
                        reader2.order(ByteOrder.LITTLE_ENDIAN);
                        for (int n = 0; n < nibble2; n++)
                        {   //Run offset, little endian

                            if((attrOffset + mft.attr.nonResidentInfo.runListOffset + i) >= 1024)
                                break;

                            reader2.put(n, record.get(attrOffset + mft.attr.nonResidentInfo.runListOffset + i++));
                        }

                        //Sign-extend negative offsets
                        if((reader2.get(nibble2-1) & 0x80) != 0)
                        {
                            // Example: a single offset byte 0xF0 becomes -16.
                            for(int n = 7; n > (nibble2-1); n--)
                                reader2.put(n, (byte)(0xff));
                        }

                        // The offset is kept as stored, signed, with no running sum across runs in
                        // this method.
                        long clusterRunOffset = reader2.getLong();

                        ClusterRun clusterRun = new ClusterRun(runSize, clusterRunOffset);

                        runList.add(clusterRun);
                    }

                    // Stops when the next header byte would fall outside the record, keeping the
                    // runs decoded so far.
                    if((attrOffset + mft.attr.nonResidentInfo.runListOffset + i) >= 1024)
                        break;

                    runHeader = record.get(attrOffset + mft.attr.nonResidentInfo.runListOffset + i);
                }
                // Only the first non-resident attribute of the requested type is decoded; the
                // outer loop is left right after its run list.
                break; //Done parsing
            }
        }

        //Advance the pointer to each record
        attrOffset += (mft.attr.recordLength &= 0xffff);

        // Attributes are read in ascending type order, so scanning stops once a larger type
        // appears; a type of -1 also ends the loop.
        if((type < mft.attr.type) || ((attrOffset >= 1024) || ((attrOffset + 4) >= 1024) || ((attrOffset + 8) >= 1024)))
            break;

        // Loads the header at the advanced offset for the next pass.
        mft.attr.type = record.getInt(attrOffset);
        mft.attr.recordLength = record.getInt(attrOffset + 4);
        mft.attr.residentFlag = record.get(attrOffset + 8);
    }
    while(mft.attr.type != -1);

    // An empty list can mean no matching non-resident attribute, or one whose runs all lacked
    // offset bytes.
    return runList;
  }
}
