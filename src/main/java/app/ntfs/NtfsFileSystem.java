/*
 * Mounts an NTFS volume from a block device. The constructor reads the first 512-byte sector and
 * parses it as a BootSector, and opens the root entry only when that sector passes its check;
 * otherwise root stays null. Capacity and block size are both products of the parsed boot-sector
 * fields.
 */
package app.ntfs;

import app.disk.device.BlockDevice;
import app.disk.volume.FileSystem;
import app.disk.volume.FsEntry;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NtfsFileSystem implements FileSystem {
    private BootSector header;
    private NtfsEntry root;

    public static NtfsFileSystem mount(BlockDevice source) throws IOException {
        return new NtfsFileSystem(source);
    }

    private NtfsFileSystem(BlockDevice source) throws IOException {
        ByteBuffer hdrBuffer = ByteBuffer.allocate(512);

        source.read(0, hdrBuffer);

        header = BootSector.parse(hdrBuffer);

        if (header.isValid()) {
            root = NtfsEntry.open(source, header);
        }
        else root = null;
    }

    @Override
    public FsEntry getRoot() {
        return root;
    }

    @Override
    public long getCapacity() {
        // Example: 2,000,000 sectors of 512 bytes gives 1,024,000,000 bytes.
        return header.getTotalSectors() * header.getBytesPerSector();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        if (header.isValid()) {
            return true;
        }

        return false;
    }

    @Override
    public int getBlockSize() {
        // Cluster size in bytes: 8 sectors per cluster of 512 bytes gives 4096.
        return header.getSectorsPerCluster() * header.getBytesPerSector();
    }
}
