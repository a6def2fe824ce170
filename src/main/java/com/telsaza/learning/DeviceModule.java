package com.telsaza.learning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.nordalia.targetact.client.H;
import com.nordalia.targetact.client.a_2;

import org.json.JSONObject;

public class DeviceModule extends ReactContextBaseJavaModule {

  /**
   * Static so that startNordaliaEvent can pass a context. Each new module instance overwrites it
   * with its own context.
   */
  private static ReactApplicationContext context;

  public DeviceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    // JS looks the module up by this exact string, so renaming it breaks every caller.
    return "Device";
  }

  @ReactMethod
  public void sendNordaliaEvent(String eventsName, ReadableMap params) {
    H tClient = H.h();
    ReadableMapConverter converter = new ReadableMapConverter();
    // Starts empty so the event is still sent if conversion throws. A null params map also ends up
    // here, because the converter throws on it and the exception is caught.
    JSONObject paramsObject = new JSONObject();

    try {
      paramsObject = converter.toJSONObject(params);
    } catch (Exception e) {
      System.out.print("Exception " + e);
    }
    tClient.a(eventsName, paramsObject);
  }

  @ReactMethod
  public void sendNordaliaIdentify(String primaryKey, String value) {
    H tClient = H.h();

    // If either argument is null, no identify call is made at all.
    if (primaryKey != null && value != null) {
      try {
        tClient.a(new String[]{primaryKey, value});
      } catch (Exception e) {
        System.out.print("Error " + e);
      }
    }
  }

  @ReactMethod
  public void sendNordaliaUserProperty(String key, String value) {
    H tClient = H.h();
    try {
      tClient.a(key, value);
    } catch (Exception e) {
      System.out.print("Error " + e);
    }
  }

  @ReactMethod
  public void startNordaliaEvent() {
    H tClient = H.h();

    try {
      tClient.j(context);
    } catch(a_2 ex) {
      System.out.print("Exception " + ex);
    }
  }
}
