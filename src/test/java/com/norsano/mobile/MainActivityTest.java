package com.norsano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
 private static final String PORTAL = "https://tv-portal.example/mobile";

 @SuppressWarnings("unchecked")
 static <T> T get(Object o, String name) {
  try {
   Field f = o.getClass().getDeclaredField(name);
   f.setAccessible(true);
   return (T) f.get(o);
  } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
 }

 @Test public void launchLoadsPortalAndRestoresState() {
  ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity a = c.get();
  WebView w = get(a, "webView");
  ShadowWebView sw = shadowOf(w);
  assertEquals(PORTAL, sw.getLastLoadedUrl());
  assertTrue(w.getSettings().getJavaScriptEnabled());
  assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  assertNotNull(sw.getJavascriptInterface("XtraNative"));
  assertNotNull(a.getDrawable(R.mipmap.ic_launcher));
  assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);

  sw.pushEntryToHistory("https://tv-portal.example/watch/5");   // the page went on
  c.recreate();
  WebView restored = get(c.get(), "webView");
  assertEquals("https://tv-portal.example/watch/5", shadowOf(restored).getLastLoadedUrl());
 }
}
