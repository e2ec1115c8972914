package de.veltalor.android;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsLoadsAppUrlAndAnswersVersion() throws Exception {
    Phone phone = new Phone();
    assertEquals("https://app.radio-service.example/native-ui/", phone.web.getUrl());
    Object bridge = phone.shadow().getJavascriptInterface("AndroidRadio");
    Method version = bridge.getClass().getMethod("version");
    version.setAccessible(true);
    assertEquals("1.0.0-preview.11", version.invoke(bridge));
  }
}
