/*
 * Common view of a mounted volume: its root entry, capacity, block size, and validity and
 * read-only flags.
 */
package app.disk.volume;

public interface FileSystem {
	public FsEntry getRoot();

	public long getCapacity();

	public boolean isValid();

	public boolean isReadOnly();

	public int getBlockSize();
}
