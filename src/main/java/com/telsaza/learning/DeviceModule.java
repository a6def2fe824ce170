/*
 * Exposes four JS-callable methods, registered under the module name "Device", that pass events,
 * an identity pair, user properties and a start-up call to the TargetActClient singleton. Failures
 * are printed to standard output and never reported back to JS.
 */
package com.telsaza.learning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.nordalia.targetact.client.AbortException;
import com.nordalia.targetact.client.TargetActClient;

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
    return "Device";
  }

  @ReactMethod
  public void sendNordaliaEvent(String eventsName, ReadableMap params) {
    TargetActClient tClient = TargetActClient.getInstance();
    // Starts empty so that, if conversion throws (for example on null params), the event is still
    // tracked, only without parameters.
    JSONObject paramsObject = new JSONObject();

    try {
      paramsObject = ReadableMapConverter.toJSONObject(params);
    } catch (Exception e) {
      System.out.print("Exception " + e);
    }
    tClient.trackEvent(eventsName, paramsObject);
  }

  @ReactMethod
  public void sendNordaliaIdentify(String primaryKey, String value) {
    TargetActClient tClient = TargetActClient.getInstance();

    // With either argument null nothing is sent or printed; otherwise identify gets a two-element
    // array, key first.
    if (primaryKey != null && value != null) {
      try {
        tClient.identify(new String[]{primaryKey, value});
      } catch (Exception e) {
        System.out.print("Error " + e);
      }
    }
  }

  @ReactMethod
  public void sendNordaliaUserProperty(String key, String value) {
    TargetActClient tClient = TargetActClient.getInstance();
    try {
      tClient.pushProperty(key, value);
    } catch (Exception e) {
      System.out.print("Error " + e);
    }
  }

  @ReactMethod
  public void startNordaliaEvent() {
    TargetActClient tClient = TargetActClient.getInstance();

    try {
      // Only AbortException is caught here; any other exception propagates out of this method.
      tClient.initWithCompanyId(context);
    } catch(AbortException ex) {
      System.out.print("Exception " + ex);
    }
  }
}
