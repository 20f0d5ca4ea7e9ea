/*
 * Collects diagnostic values, events and exception traces in one process-wide JSON object and
 * hands it out as indented text. getInstance lazily creates the single instance. Each add call
 * builds an entry and stores it under its key, replacing whatever that key held, except addEvent,
 * which appends; it then tells the optional listener that something was added. JSON errors are
 * swallowed, so the listener is notified even when nothing was stored. clean starts a fresh empty
 * object without notifying the listener.
 */
package com.zenberix.scanditsdk.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelritraSDKDiagnostics {

  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static BelritraSDKDiagnostics sInstance;
  private JSONObject mRoot;
  private OnNewEventListener mListener;

  public static interface OnNewEventListener {
    public void newEventAdded();
  }

  private BelritraSDKDiagnostics() {
    mRoot = new JSONObject();
    mListener = null;
  }

  public static BelritraSDKDiagnostics getInstance() {
    if (sInstance == null) {
      sInstance = new BelritraSDKDiagnostics();
    }
    return sInstance;
  }

  public void setOnNewEventListener(OnNewEventListener listener) {
    mListener = listener;
  }

  private void notifyListener() {
    if (mListener != null) {
      mListener.newEventAdded();
    }
  }

  public void addValue(String key, String value) {
    JSONObject o = new JSONObject();
    try {
      o.put("value", value);
      o.put("time", System.currentTimeMillis());
      // Scalar entries hold the value and the millisecond time of the call.
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addValue(String key, int value) {
    JSONObject o = new JSONObject();
    try {
      o.put("value", value);
      o.put("time", System.currentTimeMillis());
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addValue(String key, boolean value) {
    JSONObject o = new JSONObject();
    try {
      o.put("value", value);
      o.put("time", System.currentTimeMillis());
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addValue(String key, int[] value) {
    JSONObject o = new JSONObject();
    try {
      // Array entries store the key as "id" and the elements as "content", with no "time" field,
      // unlike the scalar and matrix forms; a null array throws NullPointerException in the loop
      // below.
      o.put("id", key);
      JSONArray arr = new JSONArray();
      for (int i : value) {
        arr.put(i);
      }
      o.put("content", arr);
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addValue(String key, String[] value) {
    JSONObject o = new JSONObject();
    try {
      o.put("id", key);
      JSONArray arr = new JSONArray();
      for (String i : value) {
        arr.put(i);
      }
      o.put("content", arr);
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addValue(String key, int[][] value) {
    JSONObject o = new JSONObject();
    try {
      JSONArray matrix = new JSONArray();
      for (int[] row : value) {
        JSONArray r = new JSONArray();
        for (int i : row) {
          r.put(i);
        }
        matrix.put(r);
      }
      // Each row becomes its own nested array, so {{1,2},{3}} is stored as [[1,2],[3]].
      o.put("value", matrix);
      o.put("time", System.currentTimeMillis());
      mRoot.put(key, o);
    } catch (JSONException e) {
    }
    notifyListener();
  }

  public void addEvent(String key, String value) {
    JSONArray arr;
    try {
      // A missing key, or a key holding a non-array entry from addValue, throws here, and a new
      // array is started that then replaces the old entry.
      arr = mRoot.getJSONArray(key);
    } catch (JSONException e) {
      arr = new JSONArray();
    }

    try {
      JSONObject o = new JSONObject();
      o.put("value", value);
      o.put("time", System.currentTimeMillis());
      arr.put(o);

      // Putting the array back matters only when it was newly created; addEvent("scan","a") then
      // addEvent("scan","b") leaves one array with two timestamped entries.
      mRoot.put(key, arr);
    } catch (JSONException e) {
    }

    notifyListener();
  }

  public void addException(String key, Exception e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The full stack trace text becomes the stored value.
    e.printStackTrace(pw);
    JSONObject o = new JSONObject();
    try {
      o.put("value", sw.toString());
      o.put("time", System.currentTimeMillis());
      mRoot.put(key, o);
    } catch (JSONException e1) {
    }
    notifyListener();
  }

  public String getPlaintext() {
    try {
      // Indents by two spaces per level; returns null if serialisation fails.
      return mRoot.toString(2);
    } catch (JSONException e) {
      return null;
    }
  }

  public void clean() {
    mRoot = new JSONObject();
  }

}
