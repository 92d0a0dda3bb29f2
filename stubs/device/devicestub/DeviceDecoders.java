/*
 * Stand-in for the device's video decoder, which Robolectric lacks (no codec is listed, so ExoPlayer
 * selects no track and loads no media). install() lists an H.264 decoder through Robolectric's own
 * ShadowMediaCodecList and gives it Robolectric's ShadowMediaCodec, which hands each input buffer on
 * as output: the stream's frames are passed through, not decoded. Audio stays without a decoder.
 */
package devicestub;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceDecoders {

    private static final String AVC_DECODER = "stub.avc.decoder";

    private DeviceDecoders() {
    }

    /**
     * Lists the decoder for the running test (Robolectric clears the list after each test); ExoPlayer's
     * cache of the listed decoders is cleared, so that it sees the new list.
     */
    public static void install() {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, true);
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(AVC_DECODER)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(levels)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(AVC_DECODER,
                new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
    }

    /** Takes the decoder away again, ExoPlayer's cache of it too, for the tests that run without it. */
    public static void remove() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
