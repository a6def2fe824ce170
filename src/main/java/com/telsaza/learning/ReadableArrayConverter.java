/*
 * Converts a ReadableArray to a JSONArray element by element, switching on each element's type.
 * Maps go through ReadableMapConverter and nested arrays come back here, so the two converters
 * recurse into each other to any depth. An empty array yields an empty JSONArray.
 */
package com.telsaza.learning;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadableArrayConverter {

  public static JSONArray toJSONArray(ReadableArray array) throws JSONException {
    JSONArray jsonArray = new JSONArray();

    for(int index = 0; index < array.size(); index++) {
      ReadableType readableType = array.getType(index);

      switch (readableType) {
        case Null:
          // A Null element keeps its slot as a null entry, so indices line up with the source.
          jsonArray.put(index, null);
          break;
        case Boolean:
          jsonArray.put(index, array.getBoolean(index));  
          break;
        case Number:
          // Every number is read as a double, so an integer 3 is stored as 3.0; a non-finite value
          // makes put throw JSONException.
          jsonArray.put(index, array.getDouble(index));
          break;
        case Map:
          jsonArray.put(index, ReadableMapConverter.toJSONObject(array.getMap(index)));
          break;
        case String:
          jsonArray.put(index, array.getString(index));
          break;
        case Array:
          jsonArray.put(index, toJSONArray(array.getArray(index)));
          break;
      }
    }

    return jsonArray;
  }
}
