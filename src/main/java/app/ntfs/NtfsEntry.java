/*
 * Represents one NTFS file or directory read over a BlockDevice through 1024-byte file records.
 * open loads a starting directory, and listChildren turns that directory's index entries into
 * EntryRecords wrapped in child NtfsEntry objects, calling sync on files so their length is known.
 * sync and flush parse the entry's record, following an attribute list to other records when one
 * is present, to learn whether the data is resident or run-based. flush also loads resident bytes
 * into cache, or the runs into extentRuns and extentCounts. read serves bytes from cache or,
 * through readData, from the runs, so flush must run before any read.
 */
package app.ntfs;

import app.disk.device.BlockDevice;
import app.disk.volume.FsEntry;
import app.storage.StorageUtils;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NtfsEntry implements FsEntry {
    /**
     * The directory record this object stands for; it stays null for the object built by open.
     */
    private EntryRecord entry;
    private MftReader blockReader;
    /**
     * Children found by loadDirectory; a non-empty list means they are already loaded, so later
     * loads return at once.
     */
    private List<EntryRecord> records;
    private BootSector header;
    private ArrayList<FsEntry> subEntries;
    private ArrayList<FsEntry> otherEntries;
    private BlockDevice source;
    private long length;
    /**
     * True when the attribute parsed by sync or flush is non-resident, which sends read through
     * readData.
     */
    private boolean extentBased;
    /**
     * All runs gathered by flush, in order, across every record that holds them.
     */
    private List<ClusterRun> extentRuns;
    /**
     * How many runs each record contributed to extentRuns, in the same order; readData uses it to
     * find where a record's own run list begins.
     */
    private List<Integer> extentCounts;
    /**
     * Resident data copied from disk by flush; read serves only indexes below both length and its
     * 1024-byte capacity.
     */
    private ByteBuffer cache;
    /**
     * Ids of the records whose attribute list entry has type 128, filled by collectBlockIds; the
     * record at index 0 is parsed for the attribute header.
     */
    private List<Long> blockIds;
    private List<ClusterRun> extents;

    @Override
    public synchronized void read(long offset, ByteBuffer dst) throws IOException {
        // Synchronized so one read sees a single set of cache, length and run fields.
        if (!extentBased) {
            // Copies byte by byte from offset, cast to int; bytes past length or past the
            // 1024-byte cache are never copied, so dst may still have room when the read ends.
            for (int i = (int) offset; i < length && i < cache.capacity() && dst.hasRemaining(); i++) {
                dst.put(cache.get(i));
            }
        }
        else {
            readData(offset, dst);
        }
    }

    @Override
    public void flush() throws IOException {
        // Reads the entry's own record; AttributeHeader.parse with 32 then decides whether the
        // path goes through other records listed in it.
        long pos = entry.getId();

        ByteBuffer record = ByteBuffer.allocate(1024);

        blockReader.readRecord(pos, record);
        record.order(ByteOrder.LITTLE_ENDIAN);

        MftRecord mftRecord;
        RunListReader reader = new RunListReader();
        AttributeHeader list = AttributeHeader.parse(32, record);

        if (list != null) {
            // Fills blockIds, and the first id is the record whose type-128 header chooses
            // resident or run-based storage.
            collectBlockIds(list, pos, record);

            ByteBuffer temp = ByteBuffer.allocate(1024);
            blockReader.readRecord(blockIds.get(0), temp);
            temp.order(ByteOrder.LITTLE_ENDIAN);

            mftRecord = MftRecord.parse(128, temp);

            if (mftRecord == null) {
                return;
            }

            AttributeHeader attr = mftRecord.attr;

            if (attr.residentFlag == 0) {
                extentBased = false;

                // The resident value sits at the record's header size plus the value offset;
                // adding the record's sector times bytes per sector gives the position passed to
                // source.read.
                long offset = mftRecord.size + attr.residentInfo.valueOffset;

                length = attr.residentInfo.valueLength;

                offset += blockReader.recordSector(blockIds.get(0)) * header.getBytesPerSector();

                // The cache is always 1024 bytes, so read serves at most that much resident data.
                cache = ByteBuffer.allocate(1024);

                source.read(offset, cache);
            }
            else if (attr.residentFlag == 1) {
                extentBased = true;
                length = attr.nonResidentInfo.dataSize;
                // length is already set here, so setLength stores the same value again.
                setLength(length);
            }

            ByteBuffer attrData = ByteBuffer.allocate(1024);

            extentRuns = new ArrayList<ClusterRun>();
            extentCounts = new ArrayList<Integer>();

            // The run list of every listed record is appended in order, and each record's run
            // count goes into extentCounts; runs are gathered even when the data is resident.
            for (int i = 0; i < blockIds.size(); i++) {
                attrData.clear();

                blockReader.readRecord(blockIds.get(i), attrData);
                attrData.order(ByteOrder.LITTLE_ENDIAN);
                // Every record is parsed with the header taken from the first listed record.
                extents = reader.readRuns(mftRecord, 128, attrData);

                for (int j = 0; j < extents.size(); j++) {
                    extentRuns.add(extents.get(j));
                }

                extentCounts.add(extents.size());
            }
        }
        else {
            // Without an attribute list, the entry's own record holds the type-128 attribute.
            mftRecord = MftRecord.parse(128, record);

            if (mftRecord == null) return;

            AttributeHeader attr = mftRecord.attr;

            if (attr.residentFlag == 0) {
                extentBased = false;

                long offset = mftRecord.size + attr.residentInfo.valueOffset;

                length = attr.residentInfo.valueLength;

                offset += blockReader.recordSector(pos) * header.getBytesPerSector();

                cache = ByteBuffer.allocate(1024);

                source.read(offset, cache);
            }
            else if (attr.residentFlag == 1) {
                extentBased = true;
                length = attr.nonResidentInfo.dataSize;
                setLength(length);

                // One record supplies all the runs, so extentCounts ends with a single element.
                extents = reader.readRuns(mftRecord, 128, record);

                extentRuns = new ArrayList<ClusterRun>();
                extentCounts = new ArrayList<Integer>();

                for (int i = 0; i < extents.size(); i++) {
                    extentRuns.add(extents.get(i));
                }

                extentCounts.add(extents.size());
            }
        }
    }

    @Override
    public FsEntry[] listChildren() throws IOException {
        // Reads the directory's record only on the first call; later calls reuse records.
        loadDirectory(source, header, false);

        FsEntry[] out = new FsEntry[records.size()];

        // The lists are cleared rather than replaced, so lists returned by getSubdirectories and
        // getFiles earlier are refilled by this call.
        if ((subEntries != null)) {
            subEntries.clear();
        }
        else subEntries = new ArrayList<FsEntry>();

        if ((otherEntries != null)) {
            otherEntries.clear();
        }
        else otherEntries = new ArrayList<FsEntry>();

        for (int i = 0; i < records.size(); i++) {
            EntryRecord entry = records.get(i);

            // Each child shares the device and boot sector but gets its own MftReader and an empty
            // state.
            out[i] = NtfsEntry.forRecord(entry, source, header, this);

            if (!entry.isDirectory()) {
                // Files get their length and storage kind now; directories keep a length of 0.
                out[i].sync();
            }

            // The returned array holds every record, while the two lists hold only the names that
            // StorageUtils accepts.
            if (entry.isDirectory() && StorageUtils.isSubdirectoryName(out[i].getName())) {
                subEntries.add(out[i]);
            }

            if (!entry.isDirectory() && StorageUtils.isFileName(out[i].getName())) {
                otherEntries.add(out[i]);
            }
        }

        return out;
    }

    @Override
    public void close() {

    }

    @Override
    public ArrayList<FsEntry> getSubdirectories() {
        // Null until listChildren has run once.
        if ((subEntries != null)) {
            return subEntries;
        }
        else return null;
    }

    @Override
    public void delete() {

    }

    @Override
    public ArrayList<FsEntry> getFiles() {
        if ((otherEntries != null)) {
            return otherEntries;
        }
        else return null;
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    @Override
    public void sync() throws IOException {
        long pos = entry.getId();

        ByteBuffer record = ByteBuffer.allocate(1024);

        blockReader.readRecord(pos, record);
        record.order(ByteOrder.LITTLE_ENDIAN);

        MftRecord mftRecord;
        // Does the same lookup as flush but only sets extentBased and length; neither cache nor
        // runs are loaded, so flush is still needed before read.
        AttributeHeader list = AttributeHeader.parse(32, record);

        if (list != null) {
            collectBlockIds(list, pos, record);

            ByteBuffer temp = ByteBuffer.allocate(1024);
            blockReader.readRecord(blockIds.get(0), temp);
            temp.order(ByteOrder.LITTLE_ENDIAN);

            mftRecord = MftRecord.parse(128, temp);
        }
        else {
            mftRecord = MftRecord.parse(128, record);
        }

        if (mftRecord == null) {
            return;
        }

        AttributeHeader attr = mftRecord.attr;
        long size;

        if (attr.residentFlag == 0) {
            extentBased = false;
            size = attr.residentInfo.valueLength;
        }
        else if (attr.residentFlag == 1) {
            extentBased = true;
            size = attr.nonResidentInfo.dataSize;
        }
        else {
            // Any other resident flag leaves length and extentBased as they were.
            return;
        }

        length = size;
        setLength(size);
    }

    /**
     * Every field starts empty; entry stays null until forRecord sets it.
     */
    public NtfsEntry(BlockDevice source, BootSector hdr, NtfsEntry parent) {
        this.source = source;
        header = hdr;
        records = new ArrayList<EntryRecord>();
        blockReader = new MftReader(source, hdr);
        extentBased = false;
        blockIds = null;
        length = 0;
        extents = null;
        cache = null;
        extentRuns = null;
        extentCounts = null;
        entry = null;
        subEntries = null;
        otherEntries = null;
    }

    /**
     * Attaches the directory record; nothing is read from disk until sync, flush or listChildren.
     */
    public static NtfsEntry forRecord(EntryRecord rec, BlockDevice source,
                                      BootSector hdr, NtfsEntry parent) {
        NtfsEntry entry = new NtfsEntry(source, hdr, parent);

        entry.entry = rec;

        return entry;
    }

    /**
     * Loads children at once with init set, which reads record 5 as the directory.
     */
    public static NtfsEntry open(BlockDevice source, BootSector hdr) throws IOException {
        NtfsEntry res = new NtfsEntry(source, hdr, null);

        res.loadDirectory(source, hdr, true);

        return res;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getName() {
        return entry.getName();
    }

    /**
     * Returns the id of another record whose attribute list entry has the given type, or currentId
     * when none is found. A resident list is walked in place in buf; a non-resident list is read
     * from disk cluster by cluster from its runs.
     */
    public long findAttributeRecord(int type, AttributeHeader attr, long currentId, ByteBuffer buf) throws IOException {
        AttributeListEntry listEntry = new AttributeListEntry();

        if (attr.residentFlag == 0) {
            // Entries start at the attribute's total size plus its value offset; each guard stops
            // before a read at offset + 16 could pass the 1024-byte record.
            int offset = attr.totalSize + attr.residentInfo.valueOffset;
            int len = 0;

            while (true) {
                if (offset >= 1024) {
                    break;
                }
                else if ((offset + 4) >= 1024) {
                    break;
                }
                else if ((offset + 16) >= 1024) {
                    break;
                }

                // Each entry holds its type at 0, its length at 4 and the reference at 16.
                listEntry.type = buf.getInt(offset);
                listEntry.length = buf.getShort(offset + 4);
                listEntry.reference = buf.getLong(offset + 16);

                // the low 48 bits hold the record number
                if (listEntry.type == type) {
                    // An entry that points back at the current record is passed over, so only
                    // another record's id is returned.
                    if ((listEntry.reference & 0xFFFFFFFFFFFFL) == currentId) {
                        ;
                    }
                    else {
                        return (listEntry.reference & 0xFFFFFFFFFFFFL);
                    }
                }

                // A zero or negative length would never advance, so it ends the walk.
                if (listEntry.length <= 0) {
                    break;
                }

                offset += listEntry.length;
                len += listEntry.length;

                // The walk also stops once the summed entry lengths reach recordLength minus
                // valueOffset.
                if (len < (attr.recordLength - attr.residentInfo.valueOffset)) {
                    continue;
                }
                else break;
            }

            return currentId;
        }
        else if (attr.residentFlag == 1) {
            MftRecord record = new MftRecord();
            RunListReader reader = new RunListReader();
            // Each run's lcn is added to the running total, so the runs are read as steps from one
            // cluster to the next.
            extents = reader.readRuns(record, type, buf);

            ByteBuffer data = null;
            long lcn = 0;
            int index = 0;

            while (true) {
                if (index < extents.size()) {
                    lcn += extents.get(index).lcn;

                    // Converts clusters to sectors: lcn 100 with 8 sectors per cluster is sector
                    // 800, cluster i of the run starts i * 8 sectors later, and bytes per sector
                    // turns that into a byte offset.
                    long offset = lcn * header.getSectorsPerCluster();

                    for (int i = 0; i < extents.get(index).length; i++) {
                        if ((data != null)) {
                            data.clear();
                        }

                        data = ByteBuffer.allocate(header.getSectorsPerCluster() * header.getBytesPerSector());
                        long offset2 = (offset + (i * header.getSectorsPerCluster())) * header.getBytesPerSector();
                        source.read(offset2, data);

                        data.order(ByteOrder.LITTLE_ENDIAN);

                        // A cluster must be larger than 16 bytes to parse; otherwise the rest of
                        // this run is skipped and the next run is tried.
                        if (((header.getSectorsPerCluster()) * header.getBytesPerSector()) > 0) {
                            if (4 < ((header.getSectorsPerCluster()) * header.getBytesPerSector())) {
                                if (16 < ((header.getSectorsPerCluster()) * header.getBytesPerSector())) {
                                    listEntry.type = data.getInt(0);
                                    listEntry.length = data.getShort(4);
                                    listEntry.reference = data.getLong(16);

                                    if ((listEntry.length) != 0) {
                                        // The cluster is walked only when its first entry has one
                                        // of the listed types, all multiples of 16 up to 256; any
                                        // other type, or a zero length, ends the search with
                                        // currentId.
                                        switch (listEntry.type <= 256 ? listEntry.type : 0) {
                                            case 16:
                                            case 32:
                                            case 48:
                                            case 64:
                                            case 80:
                                            case 96:
                                            case 112:
                                            case 128:
                                            case 144:
                                            case 160:
                                            case 176:
                                            case 192:
                                            case 256:
                                                int length = 0;

                                                // The walk stays below 1024 bytes and below the
                                                // cluster size.
                                                while (length < 1024) {
                                                    if ((length + 4) >= 1024) {
                                                        break;
                                                    }
                                                    else if (((length + 16)) >= 1024) {
                                                        break;
                                                    }

                                                    listEntry.type = data.getInt(length);
                                                    listEntry.length = data.getShort(length + 4);
                                                    listEntry.reference = data.getLong(length + 16);

                                                    if (listEntry.type == type) {
                                                        if ((listEntry.reference & 0xFFFFFFFFFFFFL) == currentId) {
                                                            ;
                                                        }
                                                        else {
                                                            return (listEntry.reference & 0xFFFFFFFFFFFFL);
                                                        }
                                                    }

                                                    length += listEntry.length;

                                                    if (length >= ((header.getSectorsPerCluster()) * header.getBytesPerSector())) {
                                                        break;
                                                    }
                                                    else if ((listEntry.length) <= 0) {
                                                        break;
                                                    }
                                                }

                                                // Leaves only the switch, so the next cluster of the
                                                // run is read.
                                                break;
                                            default:
                                                return currentId;
                                        }
                                    }
                                    else return currentId;
                                }
                                else break;
                            }
                            else break;
                        }
                        else break;
                    }

                    index++;
                    continue;
                }
                break;
            }
        }

        return currentId;
    }

    /**
     * Fills blockIds with the record reference of every type-128 entry in the attribute list attr,
     * read in place when resident or cluster by cluster from its runs. It walks the list the same
     * way as findAttributeRecord but keeps every match, the base record included, in list order.
     */
    public void collectBlockIds(AttributeHeader attr, long baseId, ByteBuffer buf) throws IOException {
        AttributeListEntry listEntry = new AttributeListEntry();
        blockIds = new ArrayList<Long>();

        if (attr.residentFlag == 0) {
            int offset = attr.totalSize + attr.residentInfo.valueOffset;
            int i = 0;

            while (true) {
                if (offset >= 1024) {
                    break;
                }
                else if ((offset + 4) >= 1024) {
                    break;
                }
                else if (((offset + 16)) >= 1024) {
                    break;
                }

                listEntry.type = buf.getInt(offset);
                listEntry.length = buf.getShort(offset + 4);
                listEntry.reference = buf.getLong(offset + 16);

                if (listEntry.type == 128) {
                    blockIds.add((listEntry.reference & 0xFFFFFFFFFFFFL));
                }

                if (listEntry.length <= 0) {
                    break;
                }

                offset += listEntry.length;
                i += listEntry.length;

                if (i < (attr.recordLength - attr.residentInfo.valueOffset)) {
                    continue;
                }
                else break;
            }
        }
        else if (attr.residentFlag == 1) {
            int length = 0;
            long lcn = 0;
            length = (header.getSectorsPerCluster() * header.getBytesPerSector());
            MftRecord record = new MftRecord();
            RunListReader reader = new RunListReader();
            // The runs are read from buf with 32 as the type.
            extents = reader.readRuns(record, 32, buf);

            ByteBuffer data = null;

            for (int j = 0; j < extents.size(); j++) {
                lcn += extents.get(j).lcn;

                long offset = lcn * header.getSectorsPerCluster();

                for (int i = 0; i < extents.get(j).length; i++) {
                    if ((data != null)) {
                        data.clear();
                    }

                    // The buffer is one cluster long: sectors per cluster times bytes per sector.
                    data = ByteBuffer.allocate(length);
                    long offset2 = (offset + (i * header.getSectorsPerCluster())) * header.getBytesPerSector();
                    source.read(offset2, data);

                    data.order(ByteOrder.LITTLE_ENDIAN);

                    if (length > 0) {
                        if (4 < length) {
                            if (16 < length) {
                                listEntry.type = data.getInt(0);
                                listEntry.length = data.getShort(4);
                                listEntry.reference = data.getLong(16);

                                if ((listEntry.length) != 0) {
                                    switch (listEntry.type <= 256 ? listEntry.type : 0) {
                                        case 16:
                                        case 32:
                                        case 48:
                                        case 64:
                                        case 80:
                                        case 96:
                                        case 112:
                                        case 128:
                                        case 144:
                                        case 160:
                                        case 176:
                                        case 192:
                                        case 256:
                                            int len = 0;

                                            while (len < length) {
                                                if ((len + 4) >= length) {
                                                    break;
                                                }
                                                else if (((len + 16)) >= length) {
                                                    break;
                                                }

                                                listEntry.type = data.getInt(len);
                                                listEntry.length = data.getShort(len + 4);
                                                listEntry.reference = data.getLong(len + 16);

                                                if (listEntry.type == 128) {
                                                    blockIds.add((listEntry.reference & 0xFFFFFFFFFFFFL));
                                                }

                                                len += listEntry.length;

                                                if (len >= length) {
                                                    break;
                                                }

                                                if ((listEntry.length) <= 0) {
                                                    break;
                                                }
                                            }

                                            break;
                                        default:
                                            // When a cluster does not start with a listed type, or
                                            // its length is zero, baseId is appended and the
                                            // search ends at once, so blockIds may hold earlier
                                            // matches followed by baseId.
                                            blockIds.add(baseId);
                                            return;
                                    }
                                }
                                else {
                                    blockIds.add(baseId);
                                    return;
                                }
                            }
                            else break;
                        }
                        else break;
                    }
                    else break;
                }
            }
        }
    }

    /**
     * Decodes len UTF-16 characters at offset in data's backing array, counted from the array's
     * start; Arrays.copyOfRange pads with zeros a range that runs past the array's end.
     */
    public String readName(long offset, int len, ByteBuffer data) {
        String temp = null;
        
        try {
            byte[] dataArray = data.array();

            byte[] tempData = Arrays.copyOfRange(dataArray, (int) offset, (int) (offset + (len * 2)));

            byte[] swapped = new byte[len * 2];

            // swap each byte pair so the little-endian name decodes as big-endian UTF-16
            for (int i = 0; i < (len * 2); i += 2) {
                byte high = tempData[i];
                byte low = tempData[i + 1];

                swapped[i + 1] = high;
                swapped[i] = low;
            }

            // Decoding without a byte order mark reads big-endian, so the swapped pair 0x00 0x41
            // gives the same letter A that the stored 0x41 0x00 meant.
            temp = new String(swapped, Charset.forName("UTF-16"));
        }
        catch (BufferUnderflowException bue) {
            return null;
        }

        return temp;
    }

    /**
     * Fills records with the children of this directory's record, or of record 5 when init is set
     * or there is no entry. The type-144 attribute, taken from the record the attribute list names
     * if there is one, is scanned into refList, then the type-160 attribute's runs when that
     * attribute is present. Each collected reference is read, parsed for type 48, and turned into
     * an EntryRecord.
     */
    public void loadDirectory(BlockDevice source, BootSector hdr, boolean init) throws IOException {
        // A non-empty list means this directory is already loaded; a directory with no children is
        // read again on every call.
        if (records.size() != 0) {
            return;
        }

        long id;
        id = 5;

        ByteBuffer record = ByteBuffer.allocate(1024);

        if (!init && entry != null) {
            id = entry.getId();
        }

        blockReader.readRecord(id, record);
        record.order(ByteOrder.LITTLE_ENDIAN);

        MftRecord mftRecord;
        AttributeHeader list = AttributeHeader.parse(32, record);
        // the record that holds the attribute parsed last: the base record or an extension
        ByteBuffer attrRecord = record;

        if (list != null) {
            ByteBuffer temp = ByteBuffer.allocate(1024);
            long offset1;
            // findAttributeRecord returns id itself when the list names no other record, and temp
            // then holds a second copy of this record.
            offset1 = findAttributeRecord(144, list, id, record);
            blockReader.readRecord(offset1, temp);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            mftRecord = MftRecord.parse(144, temp);
            attrRecord = temp;
        }
        else {
            mftRecord = MftRecord.parse(144, record);
        }

        if (mftRecord == null) {
            return;
        }

        // entries is set to the byte where index entries begin: the attribute's position plus its
        // value offset plus the index header size.
        mftRecord.index.entries = (mftRecord.size + mftRecord.attr.residentInfo.valueOffset) + mftRecord.index.getHeaderSize();
        // The int read at that position is kept in indexAlloc.vcn and added to entries to give the
        // start passed to scanRecord.
        mftRecord.indexAlloc.vcn = attrRecord.getInt(mftRecord.index.entries);
        FileRefList refList = new FileRefList();
        FileRecordScanner scanner = new FileRecordScanner();
        scanner.scanRecord(mftRecord.index.entries + mftRecord.indexAlloc.vcn, attrRecord, refList);

        if (list != null) {
            ByteBuffer temp = ByteBuffer.allocate(1024);
            long offset2 = findAttributeRecord(160, list, id, record);
            blockReader.readRecord(offset2, temp);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            mftRecord = MftRecord.parse(160, temp);
            attrRecord = temp;
        }
        else {
            mftRecord = MftRecord.parse(160, record);
        }

        if (mftRecord != null) {
            // scanRuns reads through attrRecord, the record holding the type-160 attribute, and
            // adds to the same refList.
            scanner.scanRuns(source, hdr, attrRecord, refList);
        }

        ByteBuffer temp = ByteBuffer.allocate(1024);
        int size = refList.getRefs().size();

        for (int i = 0; i < size; i++) {
            long pos = refList.getRefs().get(i);

            temp.clear();

            blockReader.readRecord(pos, temp);
            temp.order(ByteOrder.LITTLE_ENDIAN);

            // Bit 0x2 of the flags at offset 22 of the child record sets isDir.
            boolean isDir = ((temp.getShort(22) & 0x2)) > 0;

            mftRecord = MftRecord.parse(48, temp);

            if (mftRecord == null) {
                continue;
            }

            // Children whose flag word at value offset 56 has bit 0x2 set are left out of records.
            if ((temp.getInt((mftRecord.size + mftRecord.attr.residentInfo.valueOffset) + 24 + 32) & 0x2) > 0) {
                continue;
            }
            else {
                // With namePos 152, the name length is read at 216 and the characters start at
                // 218.
                int namePos = mftRecord.size + mftRecord.attr.residentInfo.valueOffset;
                // name length byte followed by the name after one more byte
                String name = readName((namePos + 64 + 2),
                        temp.get((namePos + 64)) & 0xFF,
                        temp);

                // Records keep refList order and the child's record id, which later sync and flush
                // read again.
                EntryRecord entry = EntryRecord.create(name, isDir, pos);

                records.add(entry);
            }
        }
    }

    public void readData(long offset, ByteBuffer dst) throws IOException {
        // Counts in sectors, not clusters: with 512-byte sectors, offset 1300 gives pos 276 and
        // vcn 2, and with dst.limit() 1000 the end at 2300 gives vcnLast 4.
        long pos = (offset % header.getBytesPerSector());
        long vcn = (offset / header.getBytesPerSector());
        long vcnLast = (offset + dst.limit()) / header.getBytesPerSector();
        int firstRun = 0;
        long start = 0;

        // start adds each run's length in sectors until it passes vcn, and a zero-length run ends
        // the list; if no run passes it, firstRun stays 0.
        for (int i = 0; i < extentRuns.size(); i++) {
            if ((extentRuns.get(i).length != 0x0)) {
                start += extentRuns.get(i).length * header.getSectorsPerCluster();
            }
            else {
                break;
            }

            if (vcn < start) {
                firstRun = i;
                break;
            }
        }

        int lastRun = 0;
        long startLast = 0;

        for (int i = 0; i < extentRuns.size(); i++) {
            if ((extentRuns.get(i).length != 0x0)) {
                startLast += extentRuns.get(i).length * header.getSectorsPerCluster();
            }
            else {
                break;
            }

            // Uses <= so an end that falls exactly on a run boundary stays in the earlier run.
            if (vcnLast <= startLast) {
                lastRun = i;
                break;
            }
        }

        if (firstRun == lastRun) {
            int first = 0;

            int count = 0;

            // index of the first run in the record that holds the run
            for (int i = 0; i < extentCounts.size(); i++) {
                count += extentCounts.get(i);

                if (firstRun >= count) {
                    continue;
                }

                if (i == 0) {
                    break;
                }

                if (firstRun >= (count - extentCounts.get(i))) {
                    first = (count - extentCounts.get(i));
                    break;
                }
            }

            long offset2 = 0;

            // Sums lcns from the first run of that record up to firstRun, each taken as a step
            // from the one before: lcns 100 and 20 put the second run at cluster 120.
            for (int j = first; j <= firstRun; j++) {
                offset2 += extentRuns.get(j).lcn * header.getSectorsPerCluster();
            }

            // start minus the run's length in sectors is where the run begins, so the difference
            // is vcn's sector within the run: with 8 sectors per cluster, a run starting at sector
            // 16 and vcn 19 adds 3.
            offset2 +=  (vcn - (start - extentRuns.get(firstRun).length * header.getSectorsPerCluster()));
            offset2 *= header.getBytesPerSector();
            offset2 += pos;

            // A request of at most one sector reads 80 KiB into a scratch buffer and copies its
            // first dst.limit() bytes into dst.
            if ((dst.limit() <= header.getBytesPerSector())) {
                ByteBuffer temp = ByteBuffer.allocate(80 * 1024);
                source.read(offset2, temp);

                int last = dst.limit();
                dst.put(temp.array(), 0, last);
            }
            else {
                // Larger requests read straight into dst.
                source.read(offset2, dst);
            }
        }
        else if (firstRun < lastRun) {
            // Reads the first run from offset to the run's end, then each middle run whole, then
            // the remainder from the last run; last2 and total hold the bytes already copied so
            // the final piece is what is left.
            ByteBuffer temp = null;

            int len = lastRun - firstRun;
            len += 1;
            int last = 0;
            int total = 0;
            int last2 = 0;

            for (int count = 1; count <= len; count++) {
                int index = 0;
                int count2 = 0;
                int first = 0;

                long offset2 = 0;

                switch (count) {
                    case 1:
                        count2 = 0;

                        for (int i = 0; i < extentCounts.size(); i++) {
                            count2 += extentCounts.get(i);

                            if (firstRun >= count2) {
                                continue;
                            }

                            if (i == 0) {
                                break;
                            }

                            if (firstRun >= (count2 - extentCounts.get(i))) {
                                first = (count2 - extentCounts.get(i));
                                break;
                            }
                        }

                        for (int j = first; j <= firstRun; j++) {
                            offset2 += extentRuns.get(j).lcn * header.getSectorsPerCluster();
                        }

                        offset2 += (vcn - (start - extentRuns.get(firstRun).length * header.getSectorsPerCluster()));
                        offset2 *= header.getBytesPerSector();
                        offset2 += pos;

                        // Bytes from offset to the end of the first run: with start 24 sectors of
                        // 512 bytes and offset 10000, 12288 - 10000 = 2288.
                        last2 = (int) ((header.getBytesPerSector() * (start)) - offset);
                        temp = allocateChunk(last2, dst);
                        source.read(offset2, temp);

                        dst.put(temp.array(), 0, temp.capacity());
                        continue;
                    default:
                        if ((count > 1) && (count < len)) {
                            index = firstRun + count - 1;

                            count2 = 0;

                            for (int x = 0; x < extentCounts.size(); x++) {
                                count2 += extentCounts.get(x);

                                if (index >= count2) {
                                    continue;
                                }

                                if (x == 0) {
                                    break;
                                }

                                if (index >= (count2 - extentCounts.get(x))) {
                                    first = (count2 - extentCounts.get(x));
                                    break;
                                }
                            }

                            for (int y = first; y <= index; y++) {
                                offset2 += extentRuns.get(y).lcn * header.getSectorsPerCluster();
                            }

                            // Middle and last runs are read from their first cluster, so no in-run
                            // offset is added.
                            offset2 += 0;
                            offset2 *= header.getBytesPerSector();

                            // The whole run in bytes: 4 clusters of 8 sectors of 512 bytes gives
                            // 16384.
                            long runSize = extentRuns.get(index).length * header.getSectorsPerCluster() * header.getBytesPerSector();

                            temp = allocateChunk(runSize, dst);
                            int val = temp.capacity();
                            source.read(offset2, temp);

                            dst.put(temp.array(), 0, temp.capacity());
                            temp.clear();
                            total += val;
                            continue;
                        }
                        else if (count == len) {
                            count2 = 0;

                            for (int z = 0; z < extentCounts.size(); z++) {
                                count2 += extentCounts.get(z);

                                if (lastRun >= count2) {
                                    continue;
                                }

                                if (z == 0) {
                                    break;
                                }

                                if (lastRun >= (count2 - extentCounts.get(z))) {
                                    first = (count2 - extentCounts.get(z));
                                    break;
                                }
                            }

                            for (int k = first; k <= lastRun; k++) {
                                offset2 += extentRuns.get(k).lcn * header.getSectorsPerCluster();
                            }

                            offset2 += 0;
                            offset2 *= header.getBytesPerSector();

                            // With a limit of 20000, a first piece of 2288 and one middle run of
                            // 16384, 1328 bytes are left for the last run.
                            last = dst.limit() - (last2 + total);
                            temp = allocateChunk(last, dst);
                            source.read(offset2, temp);

                            dst.put(temp.array(), 0, temp.capacity());
                        }
                        else break;
                }
            }
        }
    }

    /**
     * Rejects a negative size or one larger than dst still has room for, so no piece overruns dst;
     * the IOException ends the whole read.
     */
    private static ByteBuffer allocateChunk(long size, ByteBuffer dst) throws IOException {
        if (size < 0 || size > dst.remaining()) {
            throw new IOException("Invalid run length: " + size);
        }

        return ByteBuffer.allocate((int) size);
    }

    public void setLength(long length) {
        this.length = length;
    }
}
