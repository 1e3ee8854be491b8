/*
 * Stand-in for a phone's decoders and screen, which Robolectric does not have: a pass-through H.264
 * decoder, an AAC decoder that puts out silence, and a SurfaceView whose holder hands out a real
 * Surface. Tests install it before a player opens and clear it afterwards.
 */
package com.norsano.mobile;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Device {
 private Device() {}

 public static void install() {
  CodecProfileLevel[] avcProfiles = new CodecProfileLevel[4];
  int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
   CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
  for (int i = 0; i < profiles.length; i++) {
   avcProfiles[i] = new CodecProfileLevel();
   avcProfiles[i].profile = profiles[i];
   avcProfiles[i].level = CodecProfileLevel.AVCLevel42;
  }
  decoder("stub.avc.decoder", (in, out) -> out.put(in), capabilities(MediaFormat.MIMETYPE_VIDEO_AVC, avcProfiles)
   .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}));
  decoder("stub.aac.decoder", new SilentAac(), capabilities(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0]));
 }

 public static void clear() {
  ShadowMediaCodecList.reset();
  ShadowMediaCodec.clearCodecs();
  MediaCodecUtil.clearDecoderInfoCache();
 }

 private static MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities(String mime, CodecProfileLevel[] profiles) {
  MediaFormat format = new MediaFormat();
  format.setString(MediaFormat.KEY_MIME, mime);
  return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(profiles);
 }

 private static void decoder(String name, ShadowMediaCodec.CodecConfig.Codec codec, MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities) {
  ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
  ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, codec));
 }

 /** Each access unit becomes 1024 silent 16-bit samples per channel. */
 private static final class SilentAac implements ShadowMediaCodec.CodecConfig.Codec {
  private int channels = 1;

  @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
   channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
  }

  @Override public void process(ByteBuffer in, ByteBuffer out) {
   if (!in.hasRemaining()) return;
   // The whole access unit is consumed and zeros of a fixed size are written whatever its content,
   // unlike a real AAC decoder, whose output comes from the encoded samples.
   in.position(in.limit());
   out.put(new byte[1024 * 2 * channels]);
  }
 }

 /** A SurfaceView whose holder hands out a real Surface, so that video is rendered to it. */
 @Implements(SurfaceView.class)
 public static class Screen extends ShadowSurfaceView {
  private Surface surface;
  private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
   @Override public Surface getSurface() {
    if (surface == null) surface = new Surface(new SurfaceTexture(1));
    return surface;
   }

   @Override public Rect getSurfaceFrame() { return new Rect(0, 0, realView.getWidth(), realView.getHeight()); }
  };

  @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
 }
}
