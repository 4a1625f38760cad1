// Stand-in for json-smart's JSONArray: an ArrayList with the opt getters the app calls; json-smart's parser fills it.
package net.minidev.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
        super();
    }

    /** The element as an object, or null when out of range or not an object. */
    public JSONObject optJSONObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The element as a Long, or null when out of range or not a number. */
    public Long optLongValue(int index) {
        Number number = index >= 0 && index < size() ? JSONObject.toNumber(get(index)) : null;
        return number == null ? null : number.longValue();
    }

    public String toJSONString() {
        return JSONValue.toJSONString(this, JSONValue.COMPRESSION);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
