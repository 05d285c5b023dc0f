/*
 * Common contract for a file or directory node on a mounted volume. It covers reading bytes at a
 * position, listing children, deleting, flushing and syncing, and querying name, length and kind.
 * close releases the node.
 */
package app.disk.volume;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface FsEntry extends Closeable {

	public void read(long position, ByteBuffer buffer) throws IOException;
	
	public void flush() throws IOException;
	
	public FsEntry[] listChildren() throws IOException;
	
	public ArrayList<FsEntry> getSubdirectories();

	public void delete() throws IOException;
	
	public ArrayList<FsEntry> getFiles();
	
	public boolean isDirectory();
	
	public void sync() throws IOException;
	
	public long getLength();
	
	public String getName();
	
}
