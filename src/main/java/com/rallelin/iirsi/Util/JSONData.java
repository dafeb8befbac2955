/*
 * Static readers that give a default for a missing key or JSON null, and a key sorter for objects
 * whose keys stand for numbers. Each reader relies on org.json's opt methods, which return a
 * fallback instead of throwing.
 */
package com.rallelin.iirsi.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Getters that give a default instead of throwing when the key is missing or holds JSON null.
 */
public class JSONData {

    public static String getString(JSONObject object, String key) {
        // isNull is true for a missing key and for JSON null. Without this check, optString would
        // turn JSON null into the text "null".
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    public static long getLong(JSONObject object, String key) {
        // optLong also converts numeric strings, so "12" gives 12; text that is not a number gives
        // 0. optInt and optBoolean coerce the same way.
        return object.optLong(key, 0);
    }

    public static int getInt(JSONObject object, String key) {
        return object.optInt(key, 0);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return object.optBoolean(key, false);
    }

    /**
     * Numeric keys come first in numeric order, so "10" follows "9"; any other keys follow in
     * text order.
     */
    public static ArrayList<String> getSortedKeys(JSONObject object) {
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                // Example: keys "b", "10", "2", "a" sort as "2", "10", "a", "b". Numbers compare
                // before text, so every numeric key ends up ahead of every other key.
                Long firstNumber = toNumber(first), secondNumber = toNumber(second);
                if (firstNumber != null && secondNumber != null) {
                    return firstNumber.compareTo(secondNumber);
                }
                if (firstNumber != null) {
                    return -1;
                }
                if (secondNumber != null) {
                    return 1;
                }
                return first.compareTo(second);
            }
        });
        return keys;
    }

    private static Long toNumber(String key) {
        try {
            // trim lets " 7" count as 7. Digits beyond the long range throw, so such keys sort as
            // text.
            return Long.valueOf(key.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
