package vcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One parsed vCard line: its name without group ("item1.TEL" gives "TEL"), its parameters with
 * upper-case names (a bare 2.1 parameter such as "CELL" is filed under TYPE) and its decoded value,
 * split on unescaped ';' for structured properties such as N and ADR.
 */
public class VCardProperty {
    private final String name;
    private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    private List<String> values = new ArrayList<String>();
    private byte[] bytes;

    public VCardProperty(String name) {
        this.name = name.toUpperCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    void addParam(String paramName, String value) {
        String key = paramName.toUpperCase(Locale.ROOT);
        List<String> list = params.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            params.put(key, list);
        }
        list.add(value);
    }

    /**
     * The values of one parameter, or an empty list.
     */
    public List<String> getParam(String paramName) {
        List<String> list = params.get(paramName.toUpperCase(Locale.ROOT));
        return list == null ? Collections.<String>emptyList() : list;
    }

    /**
     * True when TYPE holds the given value, ignoring case.
     */
    public boolean hasType(String type) {
        for (String value : getParam("TYPE")) {
            if (value.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    void setValues(List<String> values) {
        this.values = values;
    }

    void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The whole value, structured parts joined back with ';'.
     */
    public String getValue() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(';');
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    /**
     * The structured parts of the value; a plain value is one part.
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * The decoded bytes of a BASE64 value, or null.
     */
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return name + params + "=" + values;
    }
}
