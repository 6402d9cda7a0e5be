/*
 * Device stand-in (Robolectric's codec list is empty): the device's codec list holds one encoder,
 * ShadowVideoEncoder's "video/avc" encoder with Surface input, up to 1920x1920.
 */
package device;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodecList.class)
public class ShadowDeviceCodecList {

    @Implementation
    protected static int native_getCodecCount() {
        // This stub reports a fixed two codecs, the video encoder at index 0 and the audio encoder
        // at index 1, unlike a device, whose list is whatever codecs it has.
        return 2;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        if (index == 1) {
            MediaCodecInfo.CodecProfileLevel aac = new MediaCodecInfo.CodecProfileLevel();
            aac.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            return MediaCodecInfoBuilder.newBuilder()
                    .setName(ShadowVideoEncoder.AUDIO_NAME)
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createAudioFormat(ShadowVideoEncoder.AUDIO_MIME, 8000, 1))
                            .setIsEncoder(true)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{aac})
                            .build())
                    .build();
        }
        MediaFormat format = MediaFormat.createVideoFormat(ShadowVideoEncoder.MIME, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return MediaCodecInfoBuilder.newBuilder()
                .setName("device.video.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .build())
                .build();
    }

    @Implementation
    protected static Map<String, Object> native_getGlobalSettings() {
        return new HashMap<String, Object>();
    }
}
