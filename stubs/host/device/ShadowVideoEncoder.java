/*
 * Device stand-in (Robolectric's MediaCodec has no Surface input): the device's video encoder.
 * createInputSurface gives a FrameSurface; each frame drawn into it (the projection's mirror)
 * is compressed to a JPEG sample and queued into the codec, whose output the program drains and
 * muxes. Other codecs behave as Robolectric's.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {

    static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    static final String AUDIO_NAME = "device.audio.encoder";
    private static final int BUFFER_SIZE = 1 << 20;

    @RealObject
    private MediaCodec codec;
    private MediaFormat format;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && (MIME.equals(name) || "device.video.encoder".equals(name)
                || AUDIO_MIME.equals(name) || AUDIO_NAME.equals(name))) {
            addEncoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat configured, Surface surface, MediaCrypto crypto, int flags) {
                    format = configured;
                }
            }));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        return new FrameSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                new FrameSurface.Consumer() {
                    @Override
                    public void onFrame(Bitmap frame) {
                        encode(frame);
                    }
                });
    }

    private void encode(Bitmap frame) {
        int index;
        try {
            index = codec.dequeueInputBuffer(0);
        } catch (IllegalStateException stopped) {
            return;
        }
        if (index < 0) {
            return; // every input buffer is busy: the frame is dropped, as a device encoder does
        }
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, sample);
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(sample.toByteArray());
        codec.queueInputBuffer(index, 0, sample.size(), SystemClock.elapsedRealtimeNanos() / 1000, 0);
    }
}
