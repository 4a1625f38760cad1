// Stand-in for json-smart's JSONObject: a HashMap with the opt getters the app calls; json-smart's parser fills it.
package net.minidev.json;

import net.minidev.json.reader.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {

    public JSONObject() {
        super();
    }

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** The value if it is a Number, a numeric String parsed; otherwise null. */
    public Number getAsNumber(String key) {
        return toNumber(get(key));
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        Number number = toNumber(get(key));
        return number == null ? defaultValue : number.intValue();
    }

    public long optLong(String key) {
        Number number = toNumber(get(key));
        return number == null ? 0L : number.longValue();
    }

    public boolean optBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    /** The value as text; "" when absent. */
    public String optString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSONObject optPut(String key, Object value) {
        put(key, value);
        return this;
    }

    /** A Number as it is, a numeric String parsed; otherwise null. */
    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Called by json-smart's bean writers. */
    public static void writeJSONKV(String key, Object value, Appendable out, JSONStyle style) throws IOException {
        JsonWriter.writeJSONKV(key, value, out, style);
    }

    public String toJSONString() {
        return JSONValue.toJSONString(this, JSONValue.COMPRESSION);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
