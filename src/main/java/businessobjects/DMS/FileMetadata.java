/*
 * Pairs a file's size with its last-modified time as public longs.
 */
package businessobjects.DMS;

public class FileMetadata
{
    public long size;
    public long lastModified;

    public FileMetadata(long size, long lastModified)
    {
        this.size = size;
        this.lastModified = lastModified;
    }
}
