package com.norsano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Screen.class)
public class MainActivityTest {
 private static final String PORTAL = "https://tv-portal.example/mobile";
 private HttpServer server;
 private ActivityController<MainActivity> controller;
 private MainActivity activity;
 private ShadowWebView page;

 @Before public void setUp() throws IOException {
  Device.install();
  // The stream host: test media by path, with Range; /hold never answers.
  server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  server.setExecutor(Executors.newCachedThreadPool());
  server.createContext("/", this::serve);
  server.start();
  controller = Robolectric.buildActivity(MainActivity.class).setup();
  activity = controller.get();
  page = shadowOf((WebView) get(activity, "webView"));
 }

 @After public void tearDown() {
  controller.pause().stop().destroy();
  server.stop(0);
  Device.clear();
 }

 private void serve(HttpExchange x) throws IOException {
  String path = x.getRequestURI().getPath();
  if (path.equals("/hold")) { LockSupport.parkNanos(Duration.ofSeconds(20).toNanos()); x.close(); return; }
  try (InputStream in = getClass().getResourceAsStream("/media" + path); OutputStream out = x.getResponseBody()) {
   if (in == null) { x.sendResponseHeaders(404, -1); return; }
   byte[] data = in.readAllBytes();
   Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
   int from = range.lookingAt() ? Integer.parseInt(range.group(1)) : 0;
   if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
   x.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
   out.write(data, from, data.length - from);
  }
 }

 private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

 @SuppressWarnings("unchecked")
 static <T> T get(Object o, String name) {
  try {
   Field f = o.getClass().getDeclaredField(name);
   f.setAccessible(true);
   return (T) f.get(o);
  } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
 }

 /** Calls the XtraNative bridge as the page does. */
 private Object js(String name, Object... args) {
  Object bridge = page.getJavascriptInterface("XtraNative");
  for (Method m : bridge.getClass().getDeclaredMethods()) {
   if (!m.getName().equals(name)) continue;
   try {
    m.setAccessible(true);
    return m.invoke(bridge, args);
   } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }
  throw new AssertionError(name);
 }

 /** Runs the main looper in 50 ms steps of fake time, while ExoPlayer's threads run, until cond holds. */
 private static void until(BooleanSupplier cond) {
  for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
   shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
   LockSupport.parkNanos(5_000_000);
  }
  assertTrue(cond.getAsBoolean());
 }

 private BooleanSupplier pageTold(String callback) {
  return () -> String.valueOf(page.getLastEvaluatedJavascript()).contains(callback);
 }

 private long[] state() {
  String[] s = ((String) js("getState")).split(",");
  return new long[]{Long.parseLong(s[0]), Long.parseLong(s[1]), Long.parseLong(s[2])};
 }

 private void play(String path) {
  js("play", url(path), 0, 0, 160, 90);
  until(pageTold("__xtraNativePlaybackStarted"));
 }

 @Test public void launchLoadsPortalAndRestoresState() {
  WebView w = get(activity, "webView");
  assertEquals(PORTAL, page.getLastLoadedUrl());
  assertTrue(w.getSettings().getJavaScriptEnabled());
  assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  assertNotNull(page.getJavascriptInterface("XtraNative"));
  assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
  assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);

  page.pushEntryToHistory("https://tv-portal.example/watch/5");   // the page went on
  controller.recreate();
  WebView restored = get(controller.get(), "webView");
  assertEquals("https://tv-portal.example/watch/5", shadowOf(restored).getLastLoadedUrl());
 }

 @Test public void playStartsTheClipAndStopCloses() {
  play("/clip.mp4");
  until(() -> state()[1] > 0);
  assertEquals(15, Math.round(state()[1] / 1000.0));
  js("stop");
  assertNull(get(activity, "nativePlayer"));
 }

 @Test public void playFailsForBadSourcesErrorsAndStalls() {
  js("play", "ftp://127.0.0.1/clip.mp4", 0, 0, 160, 90);
  until(pageTold("__xtraNativePlaybackFailed"));
  for (String path : new String[]{"/missing.mp4", "/hold"}) {
   ((WebView) get(activity, "webView")).evaluateJavascript("", null);   // forget the last callback
   js("play", url(path), 0, 0, 160, 90);
   assertNotNull(get(activity, "nativePlayer"));
   if (path.equals("/hold")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
   until(pageTold("__xtraNativePlaybackFailed"));
   assertNull(get(activity, "nativePlayer"));
  }
 }
}
