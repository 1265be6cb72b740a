package shared.onyx.util;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parameters written as "k=v" pairs with a separator, such as "1=20,16=30,x=50". The order is kept.
 */
public class ParameterHash extends MyHashtableKeepOrder {
    public ParameterHash() {
    }

    public ParameterHash(String text, char separator) {
        for (String cur : text.split(Pattern.quote(String.valueOf(separator)))) {
            int idx = cur.indexOf('=');
            if (idx > 0)
                putTyped(cur.substring(0, idx).trim(), cur.substring(idx + 1).trim());
        }
    }

    public void putTyped(String key, String value) {
        put(key, value);
    }

    /**
     * Puts every entry of the other table, replacing the values of equal keys.
     */
    public void add(MyHashtable other) {
        for (Object cur : other.keySet())
            put(cur, other.get(cur));
    }

    @Override
    public String toString() {
        return map.entrySet().stream().map(cur -> cur.getKey() + "=" + cur.getValue()).collect(Collectors.joining(","));
    }
}
