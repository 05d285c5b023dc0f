package app.ntfs;

public class Cursor {
    public int index;
    public long position;
    public short flags;

    public Cursor()
    {
        index = 0;
        flags = 0;
        position = 0;
    }
}
