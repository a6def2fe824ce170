/*
 * Converts a ReadableMap to a JSONObject key by key, switching on each value's type and recursing
 * through itself for maps and through ReadableArrayConverter for arrays.
 */
package com.telsaza.learning;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadableMapConverter {

  /**
   * A null map throws.
   */
  public static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = readableMap.getType(key);

      switch (readableType) {
        case Null:
          // Putting a null value removes the key, so a Null entry leaves no key in the result,
          // unlike the array converter, which keeps a null slot.
          jsonObject.put(key, null);
          break;
        case Boolean:
          jsonObject.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // All numbers become doubles; NaN or infinity makes put throw JSONException, which the
          // caller must handle.
          jsonObject.put(key, readableMap.getDouble(key));
          break;
        case String:
          jsonObject.put(key, readableMap.getString(key));
          break;
        case Map:
          jsonObject.put(key, toJSONObject(readableMap.getMap(key)));
          break;
        case Array:
          jsonObject.put(key, ReadableArrayConverter.toJSONArray(readableMap.getArray(key)));
          break;
      }
    }

    return jsonObject;
  }
}
