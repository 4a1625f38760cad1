// Stand-in for json-smart's JSONValue: adds the opt parse methods the app calls; parsing and writing stay with json-smart.
package net.minidev.json;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;
import net.minidev.json.reader.JsonWriter;
import net.minidev.json.reader.JsonWriterI;
import net.minidev.json.writer.JsonReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class JSONValue {
    /** Style used by toString() of JSONObject and JSONArray. */
    public static JSONStyle COMPRESSION = JSONStyle.NO_COMPRESS;
    /** Read by json-smart's parsers. */
    public static final JsonReader defaultReader = new JsonReader();
    public static final JsonWriter defaultWriter = new JsonWriter();

    /** The parsed object, or null when the bytes are null, not JSON, or not an object. */
    public static JSONObject optParseJSONObject(byte[] bytes) {
        Object value = optParse(bytes);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The parsed array, or null when the bytes are null, not JSON, or not an array. */
    public static JSONArray optParseJSONArray(byte[] bytes) {
        Object value = optParse(bytes);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private static Object optParse(byte[] bytes) {
        return bytes == null ? null : parse(new String(bytes, StandardCharsets.UTF_8));
    }

    /** The parsed value (JSONObject, JSONArray, String, Number, Boolean), or null when it is not JSON. */
    public static Object parse(String text) {
        try {
            return new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(text);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /** Called by json-smart's writers. */
    public static void escape(String s, Appendable out, JSONStyle style) {
        if (s != null) {
            style.escape(s, out);
        }
    }

    /** Called by json-smart's writers; finds the writer for the value's class. */
    @SuppressWarnings("unchecked")
    public static void writeJSONString(Object value, Appendable out, JSONStyle style) throws IOException {
        if (value == null) {
            out.append("null");
            return;
        }
        Class<?> cls = value.getClass();
        JsonWriterI<Object> writer = defaultWriter.getWrite(cls);
        if (writer == null) {
            writer = defaultWriter.getWriterByInterface(cls);
        }
        if (writer == null) {
            writer = cls.isArray() ? JsonWriter.arrayWriter : JsonWriter.beansWriterASM;
        }
        writer.writeJSONString(value, out, style);
    }

    public static String toJSONString(Object value, JSONStyle style) {
        StringBuilder sb = new StringBuilder();
        try {
            writeJSONString(value, sb, style);
        } catch (IOException e) {
            // a StringBuilder does not throw
        }
        return sb.toString();
    }
}
