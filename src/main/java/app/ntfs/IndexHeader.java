/*
 * Holds an entry count and reports a fixed 16-byte header size.
 */
package app.ntfs;

public class IndexHeader {
    public int entries;
    public int getHeaderSize()
    {
        return 0x10;
    }
}
