package de.veltalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.veltalor.android.stubs.RadioServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RadioSessionTest {
  private Phone phone;
  private ServiceController<RadioService> service;

  @Before public void setUp() throws Exception {
    RadioServerStandIn.start();
    phone = new Phone();
  }

  @After public void tearDown() {
    if (RadioService.instance != null) RadioService.instance.onDestroy();
  }

  @Test public void connectDeliversServerStateAsEventsAndSnapshot() throws Exception {
    service = phone.connect("anna-token-0123456789");
    assertNotNull(Phone.find("connected", null));
    assertEquals("Rufgruppe Nord", Phone.find("channel_update", null) == null ? null
        : RadioService.instance.snapshot().getJSONObject(3).getJSONObject("channel").getString("name"));
    JSONArray snapshot = phone.request("snapshot", "{}").getJSONArray("result");
    assertEquals("state_reset", snapshot.getJSONObject(0).getString("type"));
    assertTrue(snapshot.toString().contains("Anna Berger"));
  }
}
