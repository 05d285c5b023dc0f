/*
 * Holds one partition's type byte and start sector. PartitionTable fills these, and
 * PartitionView.open chooses a file system driver from the type.
 */
package app.disk.volume;

public class PartitionEntry
{
    public PartitionEntry(byte type, long startSector, int sectorCount)
    {
        this.type = type;
        this.startSector = startSector;
    }

    byte type;
    long startSector;

    public long getStartSector()
    {
        return startSector;
    }

    public byte getType()
    {
        return type;
    }
}
