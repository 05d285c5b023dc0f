/*
 * Holds collected file references in order; getRefs returns the live list, which scanners append
 * to directly.
 */
package app.ntfs;

import java.util.ArrayList;
import java.util.List;

public class FileRefList {

    private List<Long> refs = new ArrayList<>();

    public List<Long> getRefs()
    {
        return refs;
    }
}
