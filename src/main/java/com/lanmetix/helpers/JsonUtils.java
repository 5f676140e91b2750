package com.lanmetix.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class with utilities to parse and work with JSON.
 */
public final class JsonUtils {

    /**
     * Type of a JSON-encoded value.
     */
    public enum ValueType {
        BOOLEAN,
        STRING,
        NUMBER,
        JSON;

        /**
         * Get ValueType from string.
         *
         * @param type string type
         * @return ValueType instance
         */
        public static ValueType fromString(final String type) {
            // Matching ignores case, in any default locale. An unknown name throws
            // IllegalArgumentException, which parseValue turns into null.
            return ValueType.valueOf(type.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Reads an object of the form {"type": ..., "value": ...}. Returns null for null input; a
     * missing field or an unparsable value is logged and also gives null.
     */
    public static Object parseValue(final JSONObject jObject) {
        Object res = null;
        if (jObject != null) {
            try {
                switch (ValueType.fromString(jObject.getString("type"))) {
                    case BOOLEAN:
                        res = jObject.getBoolean("value");
                        break;
                    case STRING:
                        res = jObject.getString("value");
                        break;
                    case JSON:
                        // The value string is parsed again, so the result may be a JSONObject,
                        // JSONArray, String, Number, Boolean or JSONObject.NULL.
                        res = new JSONTokener(jObject.getString("value")).nextValue();
                        break;
                    case NUMBER:
                        // An int where the value is whole and fits, else a long, else a double
                        // (getInt and getLong cut a value off rather than fail); a value that is
                        // no number ends in the outer catch.
                        final double number = jObject.getDouble("value");
                        if (number == jObject.getInt("value")) { res = jObject.getInt("value"); break; }
                        if (number == jObject.getLong("value")) { res = jObject.getLong("value"); break; }
                        res = number;
                        break;
                }
            } catch (final Exception exc) {
                Log.e("Lanmetix SDK", "JSONObject can't be parsed: " + jObject);
            }
        }
        return res;
    }

    /**
     * Each element becomes its toString form, so numbers and nested objects come back as text.
     * Malformed input gives an empty list instead of an exception.
     */
    public static List<String> parseStringArray(final String jsonArray) {
        final List<String> list = new ArrayList<String>();
        try {
            final JSONArray array = new JSONArray(jsonArray);
            for(int i=0; i < array.length(); i++) {
                list.add(array.get(i).toString());
            }
        } catch (final JSONException exc) {};
        return list;
    }
}
