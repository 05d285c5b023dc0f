/*
 * Mutable holder that NtfsEntry reuses for each attribute list entry it parses: type, length and
 * reference.
 */
package app.ntfs;

public class AttributeListEntry {
    public int type;
    public long reference;
    public short length;

    public AttributeListEntry()
    {
        type = 0;
        length = 0;
        reference = 0;
    }
}
