/*
 * Hosts a web portal in a full-screen WebView and, when the page asks through a JavaScript bridge,
 * plays a stream natively with Media3 ExoPlayer in a layer placed over the page, either at
 * page-given bounds or full screen. The page drives playback through the bridge's play, seek,
 * pause, bounds, fullscreen and stop calls, and the activity answers with page callbacks for
 * started, failed and fullscreen changes. A half-second ticker on the main thread copies position,
 * duration and playing state into volatile fields, which the bridge reads from its own thread and
 * the on-screen controls display. closeNativePlayer tears everything down and bumps a generation
 * counter so delayed callbacks from an earlier player do nothing; play calls it first, so only one
 * player exists at a time. Keys, taps and small dialogs for quality, subtitles and aspect ratio
 * adjust the running player.
 */
package com.norsano.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
 private FrameLayout root;
 private WebView webView;
 /**
  * The page's own fullscreen view and its callback, set in onShowCustomView and cleared together
  * in hideCustomView.
  */
 private View custom;
 private WebChromeClient.CustomViewCallback cb;
 /**
  * Null whenever no native playback is running; nearly every player action checks this first.
  */
 private ExoPlayer nativePlayer;
 /**
  * Black layer added to root above the WebView, holding the surface, subtitle caption, spinner
  * and, once built, the control panel.
  */
 private FrameLayout playerLayer;
 private SurfaceView playerSurface;
 private ProgressBar playerLoading;
 private boolean nativeFullscreen = false;
 /**
  * Incremented on every close; play captures the value so its listener and its timeout can tell
  * whether they still belong to the current player.
  */
 private int playerGeneration = 0;
 /**
  * Main-looper handler for the ticker, doSeek and the start timeout; closeNativePlayer clears
  * every message on it at once.
  */
 private final Handler handler = new Handler(Looper.getMainLooper());

 // State exposed to the webview (read-only snapshots, set on main thread)
 private volatile long statePos = 0, stateDur = 0;
 private volatile boolean statePlaying = false;

 // ── On-screen seekbar ──
 private LinearLayout controlPanel = null;
 private SeekBar seekProgress = null;
 private TextView seekText = null;
 private Button playBtn = null;
 private Button aspectBtn = null;
 private TextView subtitleView = null;
 private boolean userSeeking = false;
 /**
  * Target in milliseconds, or -1 for none; while set, updateSeekBar leaves the bar and the time
  * text alone so the chosen time is not overwritten.
  */
 private long pendingSeek = -1;          // scheduled target while seeking
 /**
  * Survives closeNativePlayer on purpose, so a quality switch can close one player and have the
  * next play call restore fullscreen.
  */
 private boolean reopenFullscreen = false;

 // ── Aspect ratio (cycled by the aspect button) ──
 private static final String[] ASPECTS = {"Fit", "Fill", "Stretch", "16:9", "4:3"};
 private int aspectMode = 0;             // 0 fit · 1 fill · 2 stretch · 3 16:9 · 4 4:3
 /**
  * Zero means the size is not yet known, and applyAspect then assumes 16:9; videoPar is the pixel
  * aspect ratio from the player.
  */
 private int videoW = 0, videoH = 0;
 private float videoPar = 1f;
 // Throttled poller — only while a native player exists
 private final Runnable ticker = new Runnable() { @Override public void run() {
  ExoPlayer p = nativePlayer;
  if (p == null) { statePos = 0; stateDur = 0; statePlaying = false; return; }
  long d = p.getDuration();
  statePos = Math.max(0, p.getCurrentPosition());
  // Live streams give C.TIME_UNSET or no positive value and are stored as 0, which isVod reads as
  // "not seekable".
  stateDur = (d > 0 && d != C.TIME_UNSET) ? d : 0;
  statePlaying = p.isPlaying();
  updateSeekBar();
  handler.postDelayed(this, 500);
 } };

 // Seeking only applies to seekable VOD with a known duration.
 private boolean isVod() { return stateDur > 0 && nativePlayer != null && nativePlayer.isCurrentMediaItemSeekable(); }

 /**
  * Example: 3725000 ms gives s=3725, h=1, m=2, sec=5, so "1:02:05"; 65000 ms gives "1:05" with no
  * hour field.
  */
 private static String fmt(long ms) {
  long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
  return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
 }

 /**
  * Hides the bar for live streams, where the text reads "LIVE", and skips moving the thumb while a
  * drag or pending seek is active so it does not jump back.
  */
 private void updateSeekBar() {
  if (controlPanel == null || seekProgress == null) return;
  boolean vod = isVod();
  seekProgress.setVisibility(vod ? View.VISIBLE : View.GONE);
  if (vod && !userSeeking && pendingSeek < 0) {
   // The bar counts whole seconds; the floor of 1 keeps the max above 0. Example: 5400000 ms gives
   // max 5400, and position 90500 gives progress 90.
   seekProgress.setMax((int) Math.max(1, stateDur / 1000));
   seekProgress.setProgress((int) (statePos / 1000));
  }
  if (pendingSeek < 0) seekText.setText(vod ? fmt(statePos) + " / " + fmt(stateDur) : "LIVE");
  if (playBtn != null) playBtn.setText(statePlaying ? "⏸  Pause" : "▶  Play");
 }

 /**
  * Builds a D-pad focusable pill button that turns yellow with black text when focused or pressed;
  * each click also restarts the auto-hide countdown after running the action.
  */
 private Button ctrlButton(String label, View.OnClickListener action) {
  Button b = new Button(this);
  b.setText(label);
  b.setAllCaps(false);
  b.setTextSize(15);
  b.setTextColor(Color.WHITE);

  GradientDrawable focused = new GradientDrawable();
  focused.setColor(0xFFFFC94D);
  focused.setCornerRadius(20);
  GradientDrawable normal = new GradientDrawable();
  normal.setColor(0x40FFFFFF);
  normal.setCornerRadius(20);
  StateListDrawable bg = new StateListDrawable();
  bg.addState(new int[]{android.R.attr.state_focused}, focused);
  bg.addState(new int[]{android.R.attr.state_pressed}, focused);
  // The empty state set matches everything, so it must come last or it would hide the focused and
  // pressed states.
  bg.addState(new int[]{}, normal);
  b.setBackground(bg);
  b.setPadding(28, 6, 28, 6);
  // TextView's minimum and View's minimum are separate limits; both are zeroed so the padding
  // alone sets the size.
  b.setMinHeight(0); b.setMinimumHeight(0);
  b.setMinWidth(0); b.setMinimumWidth(0);
  b.setFocusable(true);
  b.setOnFocusChangeListener((v, hasFocus) -> b.setTextColor(hasFocus ? Color.BLACK : Color.WHITE));
  b.setOnClickListener(v -> { action.onClick(v); bumpControls(); });
  return b;
 }

 /**
  * Built lazily on the first showControls and docked at the bottom of the player layer;
  * closeNativePlayer nulls these views because they leave with the layer.
  */
 private void buildControls() {
  controlPanel = new LinearLayout(this);
  controlPanel.setOrientation(LinearLayout.VERTICAL);
  controlPanel.setBackgroundColor(0xCC000000);
  controlPanel.setPadding(32, 10, 32, 16);

  LinearLayout row = new LinearLayout(this);
  row.setOrientation(LinearLayout.HORIZONTAL);
  row.setGravity(Gravity.CENTER_VERTICAL);
  seekText = new TextView(this);
  seekText.setTextColor(Color.WHITE);
  seekText.setTextSize(15);
  seekText.setPadding(0, 0, 16, 0);
  row.addView(seekText, new LinearLayout.LayoutParams(
   ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  seekProgress = new SeekBar(this);
  // Key presses move the bar in 10 s steps.
  seekProgress.setKeyProgressIncrement(10);
  seekProgress.setFocusable(true);
  seekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
   @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
    // Only user changes count; the ticker's own setProgress calls arrive with fromUser false.
    if (!fromUser) return;
    // The bar is in seconds, so progress 90 becomes a 90000 ms target.
    long target = progress * 1000L;
    pendingSeek = target;
    seekText.setText(fmt(target) + " / " + fmt(stateDur));
    // Removing the earlier doSeek collapses a burst of key presses into one seek, 400 ms after the
    // last press.
    handler.removeCallbacks(doSeek);
    // A drag commits on release; other changes are committed after a short pause.
    if (!userSeeking) handler.postDelayed(doSeek, 400);
    bumpControls();
   }
   @Override public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; }
   @Override public void onStopTrackingTouch(SeekBar sb) {
    // Ending a drag commits right away instead of waiting for the delayed commit.
    userSeeking = false; handler.removeCallbacks(doSeek); doSeek.run(); bumpControls();
   }
  });
  row.addView(seekProgress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  controlPanel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

  LinearLayout btns = new LinearLayout(this);
  btns.setOrientation(LinearLayout.HORIZONTAL);
  btns.setGravity(Gravity.CENTER_VERTICAL);
  btns.setPadding(0, 8, 0, 0);

  playBtn = ctrlButton("⏸  Pause", v -> {
   if (nativePlayer == null) return;
   if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.play();
   // Reads the state back from the player rather than assuming the toggle took effect.
   statePlaying = nativePlayer.isPlaying();
   updateSeekBar();
  });
  Button btnQuality = ctrlButton("Quality", v -> showQuality());
  Button btnSubs = ctrlButton("Subtitles", v -> showSubtitles());
  aspectBtn = ctrlButton("Aspect: " + ASPECTS[aspectMode], v -> {
   // Cycles 0 to 4 and back to 0, matching the ASPECTS order.
   aspectMode = (aspectMode + 1) % ASPECTS.length;
   aspectBtn.setText("Aspect: " + ASPECTS[aspectMode]);
   applyAspect();
  });
  for (Button b : new Button[]{playBtn, btnQuality, btnSubs, aspectBtn}) {
   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   lp.rightMargin = 14;
   btns.addView(b, lp);
  }
  controlPanel.addView(btns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

  playerLayer.addView(controlPanel, new FrameLayout.LayoutParams(
   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
   Gravity.BOTTOM));
 }

 /**
  * bringToFront keeps the panel above the surface, caption and spinner added earlier; focusPlay
  * puts D-pad focus on the play button.
  */
 private void showControls(boolean focusPlay) {
  if (playerLayer == null) return;
  if (controlPanel == null) buildControls();
  controlPanel.setVisibility(View.VISIBLE);
  controlPanel.bringToFront();
  updateSeekBar();
  if (focusPlay && playBtn != null) playBtn.requestFocus();
  bumpControls();
 }
 private void hideControls() {
  if (controlPanel == null) return;
  // If the panel held focus, focus moves to the layer so it is not left on a hidden view.
  boolean hadFocus = controlPanel.hasFocus();
  controlPanel.setVisibility(View.GONE);
  if (hadFocus && playerLayer != null) playerLayer.requestFocus();
 }
 private boolean controlsVisible() { return controlPanel != null && controlPanel.getVisibility() == View.VISIBLE; }
 private void bumpControls() {
  if (controlPanel == null) return;
  // Restarts a 5 s countdown posted on the panel itself; any pending hide is dropped first.
  controlPanel.removeCallbacks(autoHideControls);
  controlPanel.postDelayed(autoHideControls, 5000);
 }

 // Commit a seekbar change exactly once with a direct ExoPlayer call
 private final Runnable doSeek = () -> {
  // Rechecks isVod because the player may have changed during the 400 ms delay. Clamps to one
  // second before the end: duration 600000 and target 650000 seek to 599000.
  if (pendingSeek >= 0 && nativePlayer != null && isVod()) {
   long target = Math.max(0, Math.min(stateDur - 1000, pendingSeek));
   // statePos is set now so the display does not show the old position until the next tick.
   nativePlayer.seekTo(target); statePos = target;
  }
  // Always cleared, so updateSeekBar resumes tracking even when the seek was refused.
  pendingSeek = -1;
 };

 private final Runnable autoHideControls = () -> {
  // Controls stay up while paused or during a drag.
  if (controlPanel != null && statePlaying && !userSeeking) hideControls();
 };

 private void showSeekBar() { showControls(false); }
 // Relative seek, VOD only
 private void seekBy(long ms) {
  ExoPlayer p = nativePlayer; if (p == null || !isVod()) return;
  long t = Math.max(0, Math.min(stateDur - 1000, p.getCurrentPosition() + ms));
  p.seekTo(t); statePos = t; showSeekBar();
 }

 // Apply the current aspect mode to the surface
 private void applyAspect() {
  FrameLayout layer = playerLayer; SurfaceView s = playerSurface;
  if (layer == null || s == null) return;
  int cw = layer.getWidth(), ch = layer.getHeight();
  // Nothing to fit before the layer is laid out; the layout-change listener in play calls this
  // again once it has a size.
  if (cw <= 0 || ch <= 0) return;
  // The pixel aspect ratio widens anamorphic video: 1440x1080 with ratio 1.333 gives 1.78.
  float video = videoW > 0 && videoH > 0 ? (videoW * videoPar / videoH) : 16f / 9f;
  float target = video;
  if (aspectMode == 3) target = 16f / 9f;
  else if (aspectMode == 4) target = 4f / 3f;
  int w = cw, h = ch;
  if (aspectMode != 2) {          // stretch fills; fit/fill/ratios preserve the shape
   // For Fit the narrower side limits the size; Fill flips the comparison so the surface covers
   // the layer and overflows instead.
   if ((cw / (float) ch > target) != (aspectMode == 1)) w = Math.round(ch * target);
   else h = Math.round(cw / target);
  }
  ViewGroup.LayoutParams lp = s.getLayoutParams();
  // Skips setLayoutParams when the size is unchanged, avoiding a needless layout pass.
  if (lp != null && lp.width == w && lp.height == h) return;
  s.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
 }

 // Small in-player picker (quality/subtitles).
 private interface Pick { void at(int index); }
 private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
 /**
  * The Pick index is the position in labels, so callers keep their action list in the same order
  * as their labels.
  */
 private void choose(String title, List<String> labels, Pick pick) {
  if (isFinishing()) return;
  new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
   .setTitle(title)
   .setItems(labels.toArray(new String[0]), (d, i) -> pick.at(i))
   // Restart the controls' auto-hide timer once the dialog closes.
   .setOnDismissListener(d -> {
    if (playerLayer != null && controlsVisible()) bumpControls();
   })
   .show();
 }

 /**
  * Thresholds by frame height: 2160 gives 4K, 1080 FHD, 720 HD, 480 SD.
  */
 private static String heightLabel(int h) { return h >= 2000 ? "4K" : h >= 1000 ? "FHD" : h >= 700 ? "HD" : "SD"; }

 /**
  * Asks the page for its variants of the channel, then adds the player's own video tracks; labels
  * and actions are parallel lists, and each action is tagged "channel", "auto" or "track".
  */
 private void showQuality() {
  if (webView == null) return;
  webView.evaluateJavascript("(window.__xtraQualities?window.__xtraQualities():[])", json -> {
   List<String> labels = new ArrayList<>();
   List<Object[]> actions = new ArrayList<>();
   // Site reports every variant of the channel; switch = close player and open
   // the chosen channel (one player, never two).
   try {
    // The result comes back as JSON text, and "null" when the page has no such function; a parse
    // failure leaves only the player's tracks.
    JSONArray versions = new JSONArray(json == null || json.equals("null") ? "[]" : json);
    // A single variant offers no choice, so it is not listed.
    if (versions.length() > 1) {
     for (int i = 0; i < versions.length(); i++) {
      JSONObject v = versions.getJSONObject(i);
      labels.add(v.optString("label", "Version") + (v.optBoolean("current") ? "  ✓" : ""));
      actions.add(new Object[]{"channel", v.optLong("id"), v.optBoolean("current")});
     }
    }
   } catch (Exception ignored) {}
   ExoPlayer p = nativePlayer;
   // In-player steps for streams with several video tracks
   if (p != null) {
    for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
     // Only video groups with more than one track get entries, each with its own "Auto" entry and
     // its supported tracks.
     if (g.getType() != C.TRACK_TYPE_VIDEO || g.length <= 1) continue;
     labels.add("Auto"); actions.add(new Object[]{"auto"});
     for (int i = 0; i < g.length; i++) if (g.isTrackSupported(i)) {
      Format f = g.getTrackFormat(i);
      labels.add(heightLabel(f.height) + " (" + f.height + "p)" + (g.isTrackSelected(i) ? "  ✓" : ""));
      actions.add(new Object[]{"track", g, i});
     }
    }
   }
   if (labels.isEmpty()) { toast("This channel has only one quality"); return; }
   choose("Quality", labels, at -> {
    Object[] a = actions.get(at); ExoPlayer pl = nativePlayer;
    if ("channel".equals(a[0])) {
     // Choosing the variant already playing does nothing.
     if ((boolean) a[2]) return;   // already playing this one
     long id = (long) a[1];
     // The fullscreen flag must be saved before closing, because closeNativePlayer resets
     // nativeFullscreen.
     reopenFullscreen = nativeFullscreen; closeNativePlayer();
     // The script returns 1 only when the page can open the channel itself; any other result falls
     // back to loading that channel's watch page by id.
     if (webView != null) webView.evaluateJavascript("window.__xtraOpenChannel?(window.__xtraOpenChannel("+id+"),1):0", r -> {
      if (!"1".equals(r) && webView != null) webView.loadUrl("https://tv-portal.example/watch/" + id);
     });
    } else if (pl != null && "auto".equals(a[0])) {
     // Clearing the video override hands the choice back to the player's adaptive selection.
     pl.setTrackSelectionParameters(pl.getTrackSelectionParameters().buildUpon()
      .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
    } else if (pl != null) {
     Tracks.Group g = (Tracks.Group) a[1];
     pl.setTrackSelectionParameters(pl.getTrackSelectionParameters().buildUpon()
      .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), (int) a[2])).build());
    }
   });
  });
 }

 /**
  * Index 0 is "Off" with a null action; idx counts supported text tracks across all groups to
  * number unnamed ones.
  */
 private void showSubtitles() {
  ExoPlayer p = nativePlayer; if (p == null) return;
  List<String> labels = new ArrayList<>(); List<Object[]> actions = new ArrayList<>();
  labels.add("Off"); actions.add(null);
  int idx = 0;
  for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
   if (g.getType() != C.TRACK_TYPE_TEXT) continue;
   for (int i = 0; i < g.length; i++) if (g.isTrackSupported(i)) {
    Format f = g.getTrackFormat(i); idx++;
    // Names prefer the track label, then the language's display name unless undetermined, then
    // "Subtitle n".
    String name = f.label != null ? f.label :
     (f.language != null && !f.language.equals(C.LANGUAGE_UNDETERMINED) ? new Locale(f.language).getDisplayLanguage() : "Subtitle " + idx);
    labels.add(name + (g.isTrackSelected(i) ? "  ✓" : "")); actions.add(new Object[]{g, i});
   }
  }
  // Only the "Off" entry means there are no text tracks.
  if (actions.size() == 1) { toast("No subtitles in this video"); return; }
  choose("Subtitles", labels, at -> {
   ExoPlayer pl = nativePlayer; if (pl == null) return;
   Object[] a = actions.get(at);
   if (a == null) {
    // "Off" disables the text track type entirely and clears the caption.
    pl.setTrackSelectionParameters(pl.getTrackSelectionParameters().buildUpon()
     .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    if (subtitleView != null) subtitleView.setText("");
   }
   else {
    Tracks.Group g = (Tracks.Group) a[0];
    // Text is re-enabled in the same update because "Off" disables the whole type and an override
    // alone would not show anything.
    pl.setTrackSelectionParameters(pl.getTrackSelectionParameters().buildUpon()
     .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
     .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), (int) a[1])).build());
   }
  });
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  root = new FrameLayout(this);
  root.setBackgroundColor(Color.BLACK);

  webView = new WebView(this);
  webView.setBackgroundColor(Color.BLACK);
  WebSettings s = webView.getSettings();
  s.setJavaScriptEnabled(true);
  s.setDomStorageEnabled(true);
  s.setDatabaseEnabled(true);
  // Lets page media start without a tap.
  s.setMediaPlaybackRequiresUserGesture(false);
  s.setLoadWithOverviewMode(true);
  s.setUseWideViewPort(true);
  s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
  // If the WebView renderer process dies, rebuild the activity.
  webView.setWebViewClient(new WebViewClient() {
   // Returning true tells the system the crash was handled, so the app process keeps running.
   @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    closeNativePlayer();
    // Detach and destroy the dead WebView, then recreate once the current
    // callback has returned.
    if (view.getParent() == root) root.removeView(view);
    view.destroy();
    webView = null;
    // The recreate is skipped if the activity ended before the posted task runs.
    root.post(() -> { if (!isFinishing() && !isDestroyed()) recreate(); });
    return true;
   }
  });
  // Exposes the bridge to page scripts under the name XtraNative.
  webView.addJavascriptInterface(new NativePlayer(), "XtraNative");

  webView.setWebChromeClient(new WebChromeClient() {
   @Override public void onShowCustomView(View view, CustomViewCallback callback) {
    // Only one custom view at a time; a second request is refused at once through its own
    // callback.
    if (custom != null) { callback.onCustomViewHidden(); return; }
    custom = view; cb = callback;
    root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    webView.setVisibility(View.GONE);
    getWindow().getDecorView().setSystemUiVisibility(
     View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
     | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
   }
   @Override public void onHideCustomView() { hideCustomView(); }
  });

  root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  setContentView(root);

  // A Bundle saved without a WebView (after a renderer crash) restores nothing.
  if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
   webView.loadUrl("https://tv-portal.example/mobile");
  }
 }

 @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  if (webView != null) webView.saveState(outState);
 }

 @Override
 public void onBackPressed() {
  // Back is handled in order: leave player fullscreen, close the inline player and go home, hide a
  // page custom view, rebuild a missing WebView, then exit from the start page or go home from
  // anywhere else.
  if (nativePlayer != null && nativeFullscreen) { setNativeFullscreen(false); return; }
  if (nativePlayer != null) { closeNativePlayer(); goHome(); return; }
  if (custom != null) { hideCustomView(); return; }
  if (webView == null) { recreate(); return; }
  String u = webView.getUrl();
  // Strips query, fragment and one trailing slash first, so "/mobile/?tab=2" counts as the start
  // page; a null URL also exits.
  if (u == null || u.replaceAll("[?#].*$", "").replaceAll("/$", "").endsWith("/mobile")) {
   super.onBackPressed();
  } else {
   goHome();
  }
 }

 private void goHome() {
  if (webView != null) {
   // Stops any current load, loads the start page and clears history, so Back from there exits.
   webView.stopLoading();
   webView.loadUrl("https://tv-portal.example/mobile");
   webView.clearHistory();
  }
 }

 private void hideCustomView() {
  if (custom != null) {
   root.removeView(custom); custom = null;
   if (webView != null) webView.setVisibility(View.VISIBLE);
   // The page is told the view is gone only after the WebView is visible again.
   if (cb != null) cb.onCustomViewHidden();
   cb = null;
   getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
  }
 }

 /** Calls window.&lt;callback&gt;() in the page, if the page defines it. */
 private void notifyPage(String callback) {
  // Posting to the WebView makes this callable from the bridge thread; the captured reference
  // keeps working if the field is nulled meanwhile, and the && guard skips undefined callbacks.
  WebView w = webView;
  if (w != null) w.post(() -> w.evaluateJavascript(
   "window." + callback + "&&window." + callback + "()", null));
 }

 /**
  * The boolean is written into the script as the literal true or false.
  */
 private void notifyFullscreen(boolean active) {
  WebView w = webView;
  if (w != null) w.post(() -> w.evaluateJavascript(
   "window.__xtraNativeFullscreenChanged&&window.__xtraNativeFullscreenChanged(" + active + ")", null));
 }

 /**
  * Safe to call repeatedly and with no player; it resets every piece of player state so the next
  * play starts from scratch.
  */
 private void closeNativePlayer() {
  // Invalidate any queued preparation/first-frame callback before the next one
  // uses the same generation number.
  playerGeneration++;
  // Removes everything on the handler, including the ticker, a pending doSeek and the start
  // timeout.
  handler.removeCallbacksAndMessages(null);
  if (nativePlayer != null) { nativePlayer.release(); nativePlayer = null; }
  if (playerLayer != null) { root.removeView(playerLayer); playerLayer = null; }
  controlPanel = null; seekProgress = null; seekText = null; playBtn = null; aspectBtn = null; subtitleView = null;
  userSeeking = false; pendingSeek = -1; videoW = 0; videoH = 0; videoPar = 1f;
  statePos = 0; stateDur = 0; statePlaying = false;
  playerSurface = null; playerLoading = null; 
  if (webView != null) webView.setVisibility(View.VISIBLE);
  nativeFullscreen = false; inlinePlayer = null;
  // Returns to portrait and normal system bars even if fullscreen was never entered.
  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
 }

 /**
  * Page coordinates become margins; size is at least 1 and margins at least 0, so (-5, 10, 0, 200)
  * gives margins 0,10 and size 1x200.
  */
 private FrameLayout.LayoutParams bounds(int x, int y, int w, int h) {
  FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, w), Math.max(1, h));
  lp.leftMargin = Math.max(0, x);
  lp.topMargin = Math.max(0, y);
  return lp;
 }

 private void setNativeBounds(int x, int y, int w, int h) {
  // Bounds sent during fullscreen are dropped, not stored; leaving fullscreen restores the last
  // inline bounds.
  if (playerLayer == null || nativeFullscreen) return;
  inlinePlayer = bounds(x, y, w, h);
  playerLayer.setLayoutParams(inlinePlayer);
 }

 /**
  * Entering fills the root in sensor landscape with immersive bars; leaving returns to portrait
  * and the stored inline bounds. The page is told in both cases.
  */
 private void setNativeFullscreen(boolean enabled) {
  if (playerLayer == null) return;
  nativeFullscreen = enabled;
  if (enabled) {
   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
   playerLayer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
   getWindow().getDecorView().setSystemUiVisibility(
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  } else {
   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   if (inlinePlayer != null) playerLayer.setLayoutParams(inlinePlayer);
   getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
  }
  notifyFullscreen(enabled);
 }

 // Any key input keeps visible controls on screen a while longer.
 @Override public boolean dispatchKeyEvent(KeyEvent event) {
  // Any key restarts the auto-hide countdown while the controls show.
  if (controlsVisible()) bumpControls();
  int key = event.getKeyCode();
  if (nativePlayer != null && event.getAction() == KeyEvent.ACTION_DOWN) {
   if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
    seekBy(key == KeyEvent.KEYCODE_MEDIA_REWIND ? -10000 : 10000); return true;
   }
   // Center or Enter opens hidden controls with focus on play; once they are open these keys pass
   // through to the focused button.
   if (!controlsVisible() && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
    showControls(true); return true;
   }
  }
  // Unhandled keys go to the default dispatch, so D-pad navigation inside the panel keeps working.
  return super.dispatchKeyEvent(event);
 }

 // The native player pauses while the app is away and plays on when it returns, if it was playing.
 private boolean resumePlayer;
 @Override protected void onPause() {
  super.onPause(); if (webView != null) webView.onPause();
  resumePlayer = nativePlayer != null && nativePlayer.getPlayWhenReady();
  if (resumePlayer) nativePlayer.pause();
 }
 @Override protected void onResume() {
  super.onResume(); if (webView != null) webView.onResume();
  if (nativePlayer != null && resumePlayer) nativePlayer.play();
  resumePlayer = false;
 }
 @Override protected void onDestroy() {
  // The player is closed before the WebView is destroyed.
  closeNativePlayer();
  if (webView != null) { root.removeView(webView); webView.destroy(); webView = null; }
  super.onDestroy();
 }

 /**
  * Bridge methods run on a WebView thread, so each one that changes state hops to the UI thread;
  * getState only reads the volatile snapshots.
  */
 private final class NativePlayer {
  /**
   * Comma-separated position, duration and playing flag, e.g. "90500,5400000,1" for VOD or
   * "12000,0,1" for live.
   */
  @JavascriptInterface public String getState() { return statePos + "," + stateDur + "," + (statePlaying ? 1 : 0); }
  @JavascriptInterface public void seekTo(double ms) {
   runOnUiThread(() -> {
    if (nativePlayer == null || !isVod()) return;
    // The fraction of the double is dropped; the same clamp as doSeek keeps the target one second
    // before the end.
    long t = Math.max(0, Math.min(stateDur - 1000, (long) ms));
    nativePlayer.seekTo(t); statePos = t; showSeekBar();
   });
  }
  @JavascriptInterface public void togglePause() {
   runOnUiThread(() -> {
    if (nativePlayer == null) return;
    if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.play();
    statePlaying = nativePlayer.isPlaying(); showSeekBar();
   });
  }
  @JavascriptInterface public void stop() { runOnUiThread(MainActivity.this::closeNativePlayer); }

  @JavascriptInterface public void setBounds(int x, int y, int w, int h) { runOnUiThread(() -> setNativeBounds(x, y, w, h)); }
  @JavascriptInterface public void setFullscreen(boolean enabled) { runOnUiThread(() -> setNativeFullscreen(enabled)); }

  /**
   * Only http and https sources go on, and the check runs on the bridge thread. On the UI thread
   * the previous player closes, the layer is built and placed at the page's bounds, the player is
   * created and attached, media starts, then the ticker and a start timeout are armed.
   */
  @JavascriptInterface public void play(String source, int x, int y, int w, int h) {
   if (source == null || (!source.startsWith("http://") && !source.startsWith("https://"))) {
    notifyPage("__xtraNativePlaybackFailed"); return;
   }
   runOnUiThread(() -> {
    closeNativePlayer();
    playerLayer = new FrameLayout(MainActivity.this);
    playerLayer.setBackgroundColor(Color.BLACK);
    playerSurface = new SurfaceView(MainActivity.this);
    playerLayer.addView(playerSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    // Floating subtitle caption pinned above the control bar area
    subtitleView = new TextView(MainActivity.this);
    subtitleView.setTextColor(Color.WHITE);
    subtitleView.setTextSize(20);
    subtitleView.setGravity(Gravity.CENTER);
    subtitleView.setShadowLayer(6, 2, 2, Color.BLACK);
    subtitleView.setPadding(40, 0, 40, 0);
    FrameLayout.LayoutParams cap = new FrameLayout.LayoutParams(
     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // 70 px keeps the caption above the docked control bar area.
    cap.bottomMargin = 70;
    playerLayer.addView(subtitleView, cap);
    // Re-fit only when the layer actually changes size (rotation, bounds).
    playerLayer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
     // Posting lets applyAspect read the new size after the layout pass finishes.
     if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) v.post(() -> applyAspect());
    });

    playerLoading = new ProgressBar(MainActivity.this);
    playerLayer.addView(playerLoading, new FrameLayout.LayoutParams(88, 88, Gravity.CENTER));
    // Tap toggles the controls
    playerLayer.setOnClickListener(v -> {
     if (controlsVisible()) hideControls(); else showControls(false);
    });

    // Stored so leaving fullscreen can restore these bounds.
    inlinePlayer = bounds(x, y, w, h);
    root.addView(playerLayer, inlinePlayer);
    webView.setVisibility(View.VISIBLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
     .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
     .setAllowCrossProtocolRedirects(true)
     .setConnectTimeoutMs(15000)
     .setReadTimeoutMs(10000);
    // This factory handles local URIs itself and passes http and https to the HTTP factory above.
    DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(MainActivity.this, http);
    // Buffer 8 to 10 s, start playback at 7 s, resume after a rebuffer at 8 s; with time priority
    // off, loading stops at 8 MB even before the time minimum.
    try {
     // Small time-based buffers capped at 8 MB keep memory use low.
     nativePlayer = new ExoPlayer.Builder(MainActivity.this)
      .setLoadControl(new DefaultLoadControl.Builder()
       .setBufferDurationsMs(8000, 10000, 7000, 8000)
       .setTargetBufferBytes(8 * 1024 * 1024)
       .setPrioritizeTimeOverSizeThresholds(false).build())
      .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource)
       .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(2)))
      .build();
    } catch (RuntimeException e) {
     closeNativePlayer(); notifyPage("__xtraNativePlaybackFailed"); return;
    }
    // Captured so the listener and the timeout can check that they still belong to the current
    // player and generation.
    final ExoPlayer player = nativePlayer;
    final int generation = playerGeneration;
    nativePlayer.setVideoSurfaceView(playerSurface);
    nativePlayer.addListener(new Player.Listener() {
     private boolean started = false;
     private boolean failed = false;
     @Override public void onRenderedFirstFrame() {
      // Only the first rendered frame hides the spinner and notifies the page.
      if (started) return; started = true;
      if (playerLoading != null) playerLoading.setVisibility(View.GONE);
      notifyPage("__xtraNativePlaybackStarted");
     }
     @Override public void onPlaybackStateChanged(int state) {
      if (playerLoading != null) playerLoading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
      // A non-seekable stream that ends is treated as a failure.
      if (state == Player.STATE_ENDED && !isVod()) fail();
     }
     @Override public void onPlayerError(PlaybackException ignored) { fail(); }
     @Override public void onCues(CueGroup cueGroup) {
      if (subtitleView == null) return;
      StringBuilder t = new StringBuilder();
      // Joins the text of all cues, one per line; an empty group clears the caption.
      for (Cue cue : cueGroup.cues) if (cue.text != null) { if (t.length() > 0) t.append("\n"); t.append(cue.text); }
      subtitleView.setText(t.toString());
     }
     @Override public void onVideoSizeChanged(VideoSize size) {
      videoW = size.width; videoH = size.height;
      // A ratio of 0 or less is treated as square pixels.
      videoPar = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
      applyAspect();
     }
     private void fail() {
      // Runs at most once, and only for the current player, so errors from a released player never
      // close its successor.
      if (failed || generation != playerGeneration || nativePlayer != player) return;
      failed = true; closeNativePlayer(); notifyPage("__xtraNativePlaybackFailed");
     }
    });
    try {
     // Lower-cases the URL and drops the query: ".../chan.m3u8?t=1" plays as HLS, "movie.MKV"
     // leaves the type to the player, and anything else, such as "/stream/123", is treated as
     // MPEG-TS.
     String clean = source.toLowerCase().split("\\?", 2)[0];
     String mime = clean.endsWith(".m3u8") ? MimeTypes.APPLICATION_M3U8
      : clean.matches(".*\\.(mp4|mkv|avi|mov|m4v|webm)$") ? null : MimeTypes.VIDEO_MP2T;
     MediaItem.Builder item = new MediaItem.Builder().setUri(source);
     if (mime != null) item.setMimeType(mime);
     nativePlayer.setMediaItem(item.build()); nativePlayer.prepare(); nativePlayer.play();
    } catch (RuntimeException e) {
     closeNativePlayer(); notifyPage("__xtraNativePlaybackFailed"); return;
    }
    // The ticker starts only after preparation succeeded.
    handler.post(ticker);
    // After a channel switch, restore fullscreen if it was active before.
    if (reopenFullscreen) { reopenFullscreen = false; setNativeFullscreen(true); }

    // A URL that never starts playing is treated like a dead source.
    handler.postDelayed(() -> {
     if (generation == playerGeneration && nativePlayer == player && player.getCurrentPosition() <= 0) {
      closeNativePlayer(); notifyPage("__xtraNativePlaybackFailed");
     }
    }, 40000);
   });
  }
 }
 /**
  * Last inline bounds from the page; nulled by closeNativePlayer.
  */
 private FrameLayout.LayoutParams inlinePlayer;
}
