package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class BelritraSDKDiagnosticsTest {

  @Test
  public void keepsValuesAndEventsAndTellsItsListener() throws Exception {
    BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
    diagnostics.clean();
    int[] told = {0};
    diagnostics.setOnNewEventListener(() -> told[0]++);

    diagnostics.addValue("camera", "back");
    diagnostics.addValue("camera", "front");
    diagnostics.addValue("sizes", new int[] {640, 480});
    diagnostics.addEvent("scans", "first");
    diagnostics.addEvent("scans", "second");
    diagnostics.addEvent("camera", "replaces the value");
    assertEquals(6, told[0]);

    JSONObject all = new JSONObject(diagnostics.getPlaintext());
    assertEquals("[640,480]", all.getJSONObject("sizes").getJSONArray("content").toString());
    assertEquals("second", all.getJSONArray("scans").getJSONObject(1).getString("value"));
    assertEquals("replaces the value", all.getJSONArray("camera").getJSONObject(0).getString("value"));

    diagnostics.clean();
    assertEquals("{}", diagnostics.getPlaintext());
    assertEquals(6, told[0]);
  }
}
