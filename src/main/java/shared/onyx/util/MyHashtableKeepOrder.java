package shared.onyx.util;

import java.util.LinkedHashMap;

/**
 * A {@link MyHashtable} that keeps its keys in the order they were first put.
 */
public class MyHashtableKeepOrder extends MyHashtable {
    public MyHashtableKeepOrder() {
        super(new LinkedHashMap<>());
    }
}
