package com.torvetia.android.Util;

import android.util.Log;

import com.torvetia.android.Constant.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    private static final String TAG = "JSONHelper";

    /**
     * Returns null instead of throwing when the text is not valid JSON.
     */
    public static JSONObject optJsonObject(String js) {
        JSONObject json = null;
        try {
            json = new JSONObject(js);
        } catch (JSONException e) {
            Log.e(TAG, "optJsonObject : " + e.toString());
        }
        return json;
    }

    /**
     * If the array has more than 50 elements, returns a new array with the JSON objects
     * from index offset onwards. Otherwise the array is returned as is.
     */
    public static JSONArray truncateJSONArray(JSONArray array, int offset) {

        // Arrays of 50 or fewer elements are returned unchanged and offset is ignored.
        JSONArray truncatedArray = array;

        final int arraySize = array.length();
        if (arraySize > Constants.MSG_SIZE) {
            truncatedArray = new JSONArray();
            // For example, 60 elements with offset 10 keep indices 10 to 59. Entries that are not
            // JSON objects are dropped.
            for (int i = offset; i < arraySize; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    truncatedArray.put(obj);
                }
            }

        }

        return truncatedArray;

    }
}
