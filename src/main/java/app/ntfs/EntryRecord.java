/*
 * Holds a name, numeric id and directory flag for one entry, fixed once built.
 */
package app.ntfs;

public class EntryRecord {
    private String name;
    private long id;
    private boolean directory;

    public static EntryRecord create(String name, boolean directory, long id) {
        EntryRecord e = new EntryRecord();

        e.name = name;
        e.directory = directory;
        e.id = id;

        return e;
    }

    /**
     * Private, so instances come only from create, which sets every field.
     */
    private EntryRecord() {
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public boolean isDirectory() {
        return directory;
    }
}
