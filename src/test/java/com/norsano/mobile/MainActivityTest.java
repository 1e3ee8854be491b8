/*
 * Drives MainActivity under Robolectric, with a local HTTP server that serves media from test
 * resources, and with Device's stub decoders and Screen shadow so that ExoPlayer really plays.
 * Tests read the activity's private fields by reflection through get, and call the XtraNative
 * bridge through js as the page's script would. They check replies to the page through the shadow
 * WebView's last evaluated script. ExoPlayer runs on its own threads, so waiting goes through pump
 * and until, which advance the main looper in fake time and also let real time pass. setUp
 * installs Device, the server and a fully set-up activity for each test, and tearDown undoes them
 * in reverse.
 */
package com.norsano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Screen.class)
public class MainActivityTest {
 /**
  * The start page the activity is expected to load first, to return to on back, and to reopen
  * after a renderer crash.
  */
 private static final String PORTAL = "https://tv-portal.example/mobile";
 private HttpServer server;
 private ActivityController<MainActivity> controller;
 /**
  * The first activity instance; after controller.recreate() or a crash, controller.get() returns a
  * different one.
  */
 private MainActivity activity;
 /**
  * Shadow of the first activity's WebView; after a recreate it still refers to the old view.
  */
 private ShadowWebView page;

 @Before public void setUp() throws IOException {
  // Registers the decoders before any player can look them up; Device.clear() in tearDown removes
  // them and empties MediaCodecUtil's cache.
  Device.install();
  // The stream host: test media by path, with Range; /hold never answers.
  server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  // With a pool rather than the default dispatcher thread, a request parked on /hold does not
  // block the other requests.
  server.setExecutor(Executors.newCachedThreadPool());
  server.createContext("/", this::serve);
  server.start();
  // setup() takes the activity through create, start and resume, so the WebView has loaded the
  // portal before any test runs.
  controller = Robolectric.buildActivity(MainActivity.class).setup();
  activity = controller.get();
  page = shadowOf((WebView) get(activity, "webView"));
 }

 @After public void tearDown() {
  // Reads controller.get() because a test may have recreated the activity, and skips the lifecycle
  // calls when the test has already destroyed it.
  if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
  server.stop(0);
  Device.clear();
 }

 private void serve(HttpExchange x) throws IOException {
  String path = x.getRequestURI().getPath();
  // Holds a pool thread for 20 s of real time and then closes without sending headers, so the
  // player gets no response at all.
  if (path.equals("/hold")) { LockSupport.parkNanos(Duration.ofSeconds(20).toNanos()); x.close(); return; }
  // Paths map to classpath resources, e.g. /clip.mp4 to /media/clip.mp4; a missing resource gives
  // a 404 with no body.
  try (InputStream in = getClass().getResourceAsStream("/media" + path); OutputStream out = x.getResponseBody()) {
   if (in == null) { x.sendResponseHeaders(404, -1); return; }
   byte[] data = in.readAllBytes();
   // A missing header becomes the string "null", which does not match, so from is 0. Only the open
   // form bytes=N- is read, and any end offset is ignored. For example, a 1000-byte file with
   // bytes=400- gets 206, Content-Range bytes 400-999/1000 and 600 bytes.
   Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
   int from = range.lookingAt() ? Integer.parseInt(range.group(1)) : 0;
   if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
   x.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
   out.write(data, from, data.length - from);
  }
 }

 /**
  * Uses the port the system picked when the server bound to port 0.
  */
 private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

 @SuppressWarnings("unchecked")
 private static <T> T get(Object o, String name) {
  try {
   Field f = o.getClass().getDeclaredField(name);
   f.setAccessible(true);
   return (T) f.get(o);
  } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
 }

 /** Calls the XtraNative bridge as the page does. */
 private Object js(String name, Object... args) {
  // The object the activity registered under the name the page script uses.
  Object bridge = page.getJavascriptInterface("XtraNative");
  // The first declared method with a matching name is used, whatever its parameter types.
  // Arguments must fit after unboxing, which is why seekTo is given a Double. A void method
  // returns null.
  for (Method m : bridge.getClass().getDeclaredMethods()) {
   if (!m.getName().equals(name)) continue;
   try {
    m.setAccessible(true);
    return m.invoke(bridge, args);
   } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }
  throw new AssertionError(name);
 }

 /** Runs the main looper in 50 ms steps of fake time while ExoPlayer's threads run. */
 private static void pump(long ms) {
  // Runs whole 50 ms steps, so pump(70) advances 100 ms. The 5 ms real sleep in each step lets
  // player threads post their results to the main looper.
  for (long t = 0; t < ms; t += 50) {
   shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
   LockSupport.parkNanos(5_000_000);
  }
 }

 private static void until(BooleanSupplier cond) {
  // Gives up after 1000 rounds of pump(50), which is 50 s of fake time, then asserts once more so
  // that a timeout fails the test.
  for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) pump(50);
  assertTrue(cond.getAsBoolean());
 }

 private BooleanSupplier pageTold(String callback) {
  // Only the most recent evaluated script is checked, so a callback followed by any later
  // evaluation is no longer seen. valueOf covers the null before anything has run.
  return () -> String.valueOf(page.getLastEvaluatedJavascript()).contains(callback);
 }

 private long[] state() {
  // As the tests read it, getState gives position ms, duration ms, and 1 while playing or 0 when
  // paused, separated by commas.
  String[] s = ((String) js("getState")).split(",");
  return new long[]{Long.parseLong(s[0]), Long.parseLong(s[1]), Long.parseLong(s[2])};
 }

 private void play(String path) {
  // The four numbers are the player box, x, y, width and height, later compared with playerLayer's
  // margins and size.
  js("play", url(path), 0, 0, 200, 200);
  until(pageTold("__xtraNativePlaybackStarted"));
  until(() -> state()[1] > 0 && state()[2] == 1);   // the ticker knows it is playing VOD
 }

 private void click(String button) { ((View) get(activity, button)).performClick(); }

 /** Opens the panel, presses its button with that label, and returns the picker that it shows, if any. */
 private AlertDialog press(String label) {
  // Opens the panel only when it does not exist yet or is hidden, since clicking playerLayer again
  // could hide it.
  ViewGroup panel = get(activity, "controlPanel");
  if (panel == null || panel.getVisibility() != View.VISIBLE) click("playerLayer");
  // Child 1 of the panel holds the buttons. startsWith matches labels that carry state, such as
  // Aspect: Fit, and every matching button is clicked.
  ViewGroup buttons = (ViewGroup) ((ViewGroup) get(activity, "controlPanel")).getChildAt(1);
  for (int i = 0; i < buttons.getChildCount(); i++) {
   if (((Button) buttons.getChildAt(i)).getText().toString().startsWith(label)) buttons.getChildAt(i).performClick();
  }
  // If the press opens no picker, this returns whatever dialog was opened last, even an earlier
  // one.
  return ShadowAlertDialog.getLatestAlertDialog();
 }

 /** The page's answer to what the activity last evaluated; returns the picker that it leads to, if any. */
 private AlertDialog answer(String value) {
  // Hands the value to the callback of the last evaluateJavascript call, in the JSON form a page
  // would return.
  page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  return ShadowAlertDialog.getLatestAlertDialog();
 }

 private static List<CharSequence> items(AlertDialog picker) { return List.of(shadowOf(picker).getItems()); }

 @Test public void launchLoadsPortalAndRestoresState() {
  assertEquals(PORTAL, page.getLastLoadedUrl());
  assertTrue(((WebView) get(activity, "webView")).getSettings().getJavaScriptEnabled());
  assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  assertNotNull(page.getJavascriptInterface("XtraNative"));
  assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
  assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);

  page.pushEntryToHistory("https://tv-portal.example/watch/5");   // the page went on
  // Recreating must restore the saved WebView state: the history entry is loaded instead of the
  // portal.
  controller.recreate();
  WebView restored = get(controller.get(), "webView");
  assertEquals("https://tv-portal.example/watch/5", shadowOf(restored).getLastLoadedUrl());
 }

 @Test public void playStartsTheClipAndStopCloses() {
  play("/clip.mp4");
  // Rounds to whole seconds, so for example 14980 ms or 15040 ms both give 15 for the 15 s clip.
  assertEquals(15, Math.round(state()[1] / 1000.0));
  js("stop");
  assertNull(get(activity, "nativePlayer"));
 }

 @Test public void playFailsForBadSourcesErrorsAndStalls() {
  // A non-HTTP scheme must fail even with no server behind it.
  js("play", "ftp://127.0.0.1/clip.mp4", 0, 0, 160, 90);
  until(pageTold("__xtraNativePlaybackFailed"));
  for (String path : new String[]{"/missing.mp4", "/hold"}) {
   ((WebView) get(activity, "webView")).evaluateJavascript("", null);   // forget the last callback
   js("play", url(path), 0, 0, 160, 90);
   assertNotNull(get(activity, "nativePlayer"));
   // Jumps 40 s of fake time so the player's own wait runs out, while the server thread is still
   // parked in real time.
   if (path.equals("/hold")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
   until(pageTold("__xtraNativePlaybackFailed"));
   assertNull(get(activity, "nativePlayer"));
  }
 }

 @Test public void pageControlsSeekPauseBoundsAndFullscreen() {
  play("/clip.mp4");
  js("seekTo", 5000.0);
  assertEquals(5000, state()[0]);
  // Beyond the end of the 15 s clip, the seek is held one second short of the duration.
  js("seekTo", 60000.0);
  assertEquals(state()[1] - 1000, state()[0]);
  js("togglePause");
  assertEquals(0, state()[2]);

  js("setBounds", 10, 20, 100, 50);
  FrameLayout.LayoutParams inline = (FrameLayout.LayoutParams) ((View) get(activity, "playerLayer")).getLayoutParams();
  assertEquals(List.of(10, 20, 100, 50), List.of(inline.leftMargin, inline.topMargin, inline.width, inline.height));
  js("setFullscreen", true);
  js("setBounds", 0, 0, 1, 1);   // ignored while fullscreen
  ViewGroup.LayoutParams full = ((View) get(activity, "playerLayer")).getLayoutParams();
  // -1 is MATCH_PARENT for both dimensions.
  assertEquals(List.of(-1, -1), List.of(full.width, full.height));
  assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
  until(pageTold("__xtraNativeFullscreenChanged(true)"));
  js("setFullscreen", false);
  // LayoutParams does not override equals, so this checks that the very object in use before
  // fullscreen is put back.
  assertEquals(inline, ((View) get(activity, "playerLayer")).getLayoutParams());
  assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  until(pageTold("__xtraNativeFullscreenChanged(false)"));
 }

 @Test public void controlsPanelShowsPausesSeeksAndHides() {
  play("/clip.mp4");
  click("playerLayer");
  View panel = get(activity, "controlPanel");
  assertEquals(View.VISIBLE, panel.getVisibility());
  // Position and duration are shown as m:ss.
  assertTrue(((TextView) get(activity, "seekText")).getText().toString().matches("0:\\d\\d / 0:15"));

  // The panel shows at 0 s, the key comes at 4 s, and the panel is still up at 8 s but gone at 9.5
  // s. So the key restarts the hide timer, which runs out between 4 and 5.5 s after it.
  pump(4000);
  activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
  pump(4000);
  assertEquals(View.VISIBLE, panel.getVisibility());   // the key kept it up
  pump(1500);
  assertEquals(View.GONE, panel.getVisibility());

  click("playerLayer");
  click("playBtn");
  assertEquals(false, ((ExoPlayer) get(activity, "nativePlayer")).isPlaying());
  assertEquals("▶  Play", ((Button) get(activity, "playBtn")).getText().toString());

  SeekBar bar = get(activity, "seekProgress");
  SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
  user.onStartTrackingTouch(bar);
  // Progress is in seconds, so 3 means 3000 ms. The player is paused well past 3 s, so a position
  // above 3000 shows the drag has not sought yet.
  user.onProgressChanged(bar, 3, true);
  pump(1000);
  assertTrue(state()[0] > 3000);   // a drag seeks on release
  user.onStopTrackingTouch(bar);
  assertEquals(3000, state()[0]);
 }

 @Test public void aspectButtonCyclesAndSizesTheSurface() {
  play("/clip.mp4");   // 160x90 in a 200x200 box
  click("playerLayer");
  String[] labels = {"Fill", "Stretch", "16:9", "4:3", "Fit"};
  // A 160x90 video in a 200x200 box. Fill covers the box: 160×200/90 = 355.6, shown as 356x200.
  // 16:9 gives 200×9/16 = 112.5, shown as 113. 4:3 gives 150. Fit scales 90×200/160 = 112.5, shown
  // as 113. The cycle starts after Fit.
  int[][] sizes = {{356, 200}, {200, 200}, {200, 113}, {200, 150}, {200, 113}};
  for (int i = 0; i < labels.length; i++) {
   click("aspectBtn");
   assertEquals("Aspect: " + labels[i], ((Button) get(activity, "aspectBtn")).getText().toString());
   ViewGroup.LayoutParams lp = ((View) get(activity, "playerSurface")).getLayoutParams();
   assertEquals(List.of(sizes[i][0], sizes[i][1]), List.of(lp.width, lp.height));
  }
 }

 @Test public void qualityOffersPageVersionsAndStreamHeights() {
  play("/clip.mp4");
  press("Quality");
  // An empty version list from the page and a single stream quality lead to a toast instead of a
  // picker.
  answer("[]");
  assertEquals("This channel has only one quality", ShadowToast.getTextOfLatestToast());

  js("setFullscreen", true);
  press("Quality");
  // The page's current version is marked with a check. Picking another one stops the native player
  // and asks the page to open that channel's id.
  AlertDialog picker = answer("[{\"id\":7,\"label\":\"HD\",\"current\":true},{\"id\":8,\"label\":\"SD\"}]");
  assertEquals(List.of("HD  ✓", "SD"), items(picker));
  shadowOf(picker).clickOnItem(1);
  assertNull(get(activity, "nativePlayer"));
  assertTrue(page.getLastEvaluatedJavascript().contains("window.__xtraOpenChannel(8)"));
  answer("0");
  // After the page answers, the activity loads the watch URL for the picked id.
  assertEquals("https://tv-portal.example/watch/8", page.getLastLoadedUrl());

  play("/hls/master.m3u8");   // the page opens the picked version
  assertTrue(get(activity, "nativeFullscreen"));   // and fullscreen comes back on it
  ExoPlayer player = get(activity, "nativePlayer");
  int[] picks = {2, 0};   // 180p, then Auto
  // The page answers with no versions, so the stream's own heights are listed; the check marks
  // expected after each pick are compared as they stand.
  List<?>[] listed = {List.of("Auto", "SD (90p)  ✓", "SD (180p)  ✓"), List.of("Auto", "SD (90p)", "SD (180p)  ✓")};
  for (int i = 0; i < picks.length; i++) {
   press("Quality");
   picker = answer("[]");
   assertEquals(listed[i], items(picker));
   shadowOf(picker).clickOnItem(picks[i]);
   // A height pick sets a track override, and Auto (index 0) clears all overrides.
   assertEquals(i == 0, !player.getTrackSelectionParameters().overrides.isEmpty());
   // Lets the new selection settle before the next press.
   pump(1000);
  }
 }

 @Test public void subtitlesPickShowsCuesAndOffClearsThem() {
  play("/clip.mp4");
  press("Subtitles");
  // clip.mp4 has no text track, so a toast is shown instead of a picker.
  assertEquals("No subtitles in this video", ShadowToast.getTextOfLatestToast());

  play("/hls/master.m3u8");
  AlertDialog picker = press("Subtitles");
  assertEquals(List.of("Off", "English"), items(picker));
  shadowOf(picker).clickOnItem(1);
  TextView caption = get(activity, "subtitleView");
  until(() -> caption.getText().toString().equals("Hello from the subtitles"));
  // Off disables the text track type and clears the caption view at once.
  shadowOf(press("Subtitles")).clickOnItem(0);
  ExoPlayer player = get(activity, "nativePlayer");
  assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
  assertEquals("", caption.getText().toString());
 }

 @Test public void keysOpenThePanelOnPlayAndSeek() {
  play("/clip.mp4");
  InstrumentationRegistry.getInstrumentation().setInTouchMode(false);   // a key leaves touch mode
  activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
  assertEquals(View.VISIBLE, ((View) get(activity, "controlPanel")).getVisibility());
  assertTrue(((View) get(activity, "playBtn")).isFocused());

  ExoPlayer player = get(activity, "nativePlayer");
  // Read just before the key is dispatched, with no looper idling between, so the position has not
  // moved.
  long from = player.getCurrentPosition();
  // Each fast-forward key seeks ahead 10 s.
  activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
  assertEquals(from + 10000, state()[0]);
  activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
  assertEquals(state()[1] - 1000, state()[0]);   // kept short of the end
 }

 @Test public void backStepsOutOfPlayerAndViewsThenHomeThenLeaves() {
  WebView web = get(activity, "webView");
  web.loadUrl("https://tv-portal.example/watch/5");
  play("/clip.mp4");
  js("setFullscreen", true);
  // The first back only leaves fullscreen and keeps the player.
  activity.onBackPressed();
  assertFalse(get(activity, "nativeFullscreen"));
  assertNotNull(get(activity, "nativePlayer"));
  // The second back stops the player and loads the portal again.
  activity.onBackPressed();
  assertNull(get(activity, "nativePlayer"));
  assertEquals(PORTAL, page.getLastLoadedUrl());

  View video = new View(activity);
  page.getWebChromeClient().onShowCustomView(video, () -> {});
  // Back also closes a web fullscreen view before anything else.
  activity.onBackPressed();
  assertNull(video.getParent());

  web.loadUrl("https://tv-portal.example/watch/5");
  // On any other page, back returns to the portal and clears history instead of finishing.
  activity.onBackPressed();
  assertEquals(PORTAL, page.getLastLoadedUrl());
  assertTrue(page.wasClearHistoryCalled());
  assertFalse(activity.isFinishing());
  // Query, fragment and trailing-slash forms of the portal all count as home, where back finishes
  // the activity. Each uses its own activity, outside the controller that tearDown cleans up.
  for (String home : new String[]{PORTAL + "?tab=2", PORTAL + "#top", PORTAL + "/"}) {
   MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
   ((WebView) get(other, "webView")).loadUrl(home);
   other.onBackPressed();
   assertTrue(home, other.isFinishing());
  }
 }

 @Test public void webFullscreenViewCoversThePageOnce() {
  WebChromeClient chrome = page.getWebChromeClient();
  View video = new View(activity);
  boolean[] hidden = new boolean[2];
  chrome.onShowCustomView(video, () -> hidden[0] = true);
  assertNotNull(video.getParent());
  assertEquals(View.GONE, ((View) get(activity, "webView")).getVisibility());
  assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
  // A second custom view is refused while one is shown: its callback runs at once and the first
  // view stays.
  chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
  assertEquals(List.of(false, true), List.of(hidden[0], hidden[1]));   // the second is refused
  chrome.onHideCustomView();
  assertNull(video.getParent());
  assertEquals(View.VISIBLE, ((View) get(activity, "webView")).getVisibility());
  // Hiding removes the view, shows the page again and calls the first view's callback.
  assertTrue(hidden[0]);
 }

 @Test public void rendererCrashRecreatesTheActivityOnThePortal() {
  play("/clip.mp4");
  WebView dead = get(activity, "webView");
  // Returning true marks the crash as handled; a null detail object is accepted.
  assertTrue(page.getWebViewClient().onRenderProcessGone(dead, null));
  assertNull(get(activity, "nativePlayer"));
  assertNull(dead.getParent());
  assertTrue(page.wasDestroyCalled());
  // Runs the recreate that the crash handler posted.
  shadowOf(Looper.getMainLooper()).idle();
  assertNotSame(activity, controller.get());
  // The new activity starts fresh on the portal instead of a saved page.
  assertEquals(PORTAL, shadowOf((WebView) get(controller.get(), "webView")).getLastLoadedUrl());
 }

 @Test public void lifecycleReachesTheWebViewAndDestroyReleases() {
  // A separate activity that has not been resumed, to check that the WebView's onResume waits for
  // the activity's resume.
  ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class).create().start();
  ShadowWebView web = shadowOf((WebView) get(fresh.get(), "webView"));
  assertFalse(web.wasOnResumeCalled());
  fresh.resume();
  assertTrue(web.wasOnResumeCalled());
  assertFalse(web.wasOnPauseCalled());
  fresh.pause();
  assertTrue(web.wasOnPauseCalled());

  play("/clip.mp4");
  ExoPlayer player = get(activity, "nativePlayer");
  controller.pause();   // leaving the app pauses the player, coming back plays on
  assertFalse(player.getPlayWhenReady());
  controller.resume();
  assertTrue(player.getPlayWhenReady());
  // Destroying releases the player, which leaves it idle, and destroys the WebView and clears its
  // field.
  controller.pause().stop().destroy();
  assertNull(get(activity, "nativePlayer"));
  assertEquals(Player.STATE_IDLE, player.getPlaybackState());
  assertNull(get(activity, "webView"));
  assertTrue(page.wasDestroyCalled());
 }
}
