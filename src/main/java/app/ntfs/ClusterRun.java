/*
 * One data run: a cluster count and an lcn that callers sum across runs as a relative offset.
 */
package app.ntfs;

public class ClusterRun {

    public long lcn;
    public long length;

    public ClusterRun(long length, long lcn) {
        this.length = length;
        this.lcn = lcn;
    }
}
