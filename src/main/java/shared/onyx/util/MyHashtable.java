package shared.onyx.util;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A table of properties, saved as "key=value" lines.
 */
public class MyHashtable {
    protected final Map<Object, Object> map;

    public MyHashtable() {
        this(new HashMap<>());
    }

    protected MyHashtable(Map<Object, Object> map) {
        this.map = map;
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public Set<Object> keySet() {
        return map.keySet();
    }

    /**
     * @return the value as text, or null when the key is missing.
     */
    public String getString(Object key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * @throws NumberFormatException when the key is missing or its value is no number.
     */
    public int getInt(Object key) {
        return Integer.parseInt(getString(key).trim());
    }

    public int getInt(Object key, int defaultValue) {
        return map.containsKey(key) ? getInt(key) : defaultValue;
    }

    public void save(PrintStream ps) {
        save(new OutputStreamWriter(ps));
    }

    public void save(Writer writer) {
        PrintWriter pw = new PrintWriter(writer);
        for (Map.Entry<Object, Object> cur : map.entrySet())
            pw.println(cur.getKey() + "=" + cur.getValue());
        pw.flush();
    }
}
