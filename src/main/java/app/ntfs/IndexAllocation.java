/*
 * Holds a vcn field; MftRecord.parse creates an empty one on a type 0x90 match.
 */
package app.ntfs;

public class IndexAllocation {
    public int vcn;
}
