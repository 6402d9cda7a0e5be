/*
 * Records the screen to an MP4 file with MediaRecorder, fed by a mirroring virtual display from a
 * MediaProjection. The constructor turns resolution, bitrate and frame-rate option indices into
 * concrete encoder settings and then prepares the recorder right away. run() creates the virtual
 * display on the recorder's input surface and starts recording. It then polls a stop flag every 50
 * ms until quit() is called from another thread. Afterwards it releases the display, stops and
 * releases the recorder, and closes the output stream, in that order.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.SparseIntArray;
import android.view.WindowManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaRecordThread extends Thread {
    /**
     * Set by quit() and read by the run loop on this thread, so an AtomicBoolean is used for
     * cross-thread visibility.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private int displayWidth;
    private int displayHeight;
    private int videoWidth;
    private int videoHeight;
    private int dpi;
    private int frameRate;
    private int bitRate;
    private MediaProjection projection;
    /**
     * Bitrates in bits per second, from 12 Mbps at index 0 down to 1 Mbps at index 8. Both the
     * option switch and the automatic choice index into this table.
     */
    private int[] bitrates = {12000000, 10000000, 8000000, 7500000, 5000000, 4000000, 2500000, 1500000, 1000000};
    private String outputPath;
    private boolean recordAudio = false;
    private FileOutputStream outputStream;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private Context context;
    /**
     * Maps display rotation indices 0–3 to degree values. SparseIntArray.get returns 0 for any key
     * that is not in the table.
     */
    private static final SparseIntArray orientationDegrees = new SparseIntArray();
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Logger.logWarning("takescreen:recThread", "Error: "
                    + what + ", " + extra);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Logger.logDebug("takescreen:recThread", "Info: "
                    + what + ", " + extra);
        }
    };

    static {
        orientationDegrees.append(0, 90);
        orientationDegrees.append(1, 0);
        orientationDegrees.append(2, 270);
        orientationDegrees.append(3, 180);
    }

    public MediaRecordThread(Context context, int displayWidth, int displayHeight, int resolution, int bitrateOption, int frameRateOption, int dpi, MediaProjection projection, boolean recordAudio, String output) {
        super("takescreen:recThread");
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.dpi = dpi;
        this.projection = projection;
        this.outputPath = output;
        this.context = context;
        this.recordAudio = recordAudio;

        // Order matters here: setResolution reads the display size assigned above, and
        // resolveBitrate (through bitrateForFrameRate) reads the frameRate field, so frameRate
        // must be set before it.
        setResolution(resolution);
        frameRate = frameRateForQuality(frameRateOption);
        bitRate = resolveBitrate(bitrateOption, resolution, frameRateOption);

        Logger.logDebug("takescreen:recThread", "res=" + resolution + ", bitrate=" + bitrateOption + ", framerate=" + frameRateOption);
        Logger.logDebug("takescreen:recThread", "width(" + videoWidth + "), height(" + videoHeight + "), framerate=" + frameRate + ", bitrate =" + bitRate);
        prepareRecorder();
    }

    private void prepareRecorder() {
        // If a recorder already exists, it is detached from the listeners, stopped (a failed stop
        // is only printed), reset and released before a new one is built.
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(errorListener);
            mediaRecorder.setOnInfoListener(infoListener);

            // MediaRecorder requires sources before the output format, and the format before the
            // encoders, size, rate and output file. Audio source and encoder are only set when
            // recordAudio is true.
            if (recordAudio)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            Thread.sleep(10);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            Thread.sleep(10);

            if (recordAudio)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(frameRate);


            // The stream stays open for the recorder's whole life because the recorder writes
            // through its file descriptor. run() closes it only after the recorder is released.
            outputStream = new FileOutputStream(new File(outputPath));
            FileDescriptor fd = outputStream.getFD();
            mediaRecorder.setOutputFile(fd);
            mediaRecorder.setPreviewDisplay(null);

            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int orientation = orientationDegrees.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);

            Thread.sleep(10);
            // prepare() must come last. Any exception in this block is printed and swallowed,
            // which can leave the recorder unprepared, and run() then hits the error there.
            mediaRecorder.prepare();
            Logger.logError("takescreen:recThread", "MediaRecorder complete prepare");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int bitrateForFrameRate(int resolution, int frameRateOption) {
        // Starts at 8 Mbps and reads the frameRate field, not the frameRateOption argument. For
        // example, resolution 1 at 30 fps gives bitrates[4] = 5,000,000, and resolution 2 at 48
        // fps gives bitrates[7] = 1,500,000. Every rate frameRateForQuality can return (60, 48,
        // 30, 24, 16) matches one branch.
        int result = bitrates[2];

        // resolution 2 is the lowest, 1 the middle one
        if (resolution == 2) {
            if (frameRate > 30) {
                result = bitrates[7];
            } else {
                result = bitrates[8];
            }
        } else if (resolution == 1) {
            if (frameRate == 60) {
                result = bitrates[2];
            } else if (frameRate == 48) {
                result = bitrates[3];
            } else if (frameRate == 30) {
                result = bitrates[4];
            } else if (frameRate == 24) {
                result = bitrates[4];
            } else if (frameRate == 16) {
                result = bitrates[5];
            }
        } else {
            if (frameRate == 60) {
                result = bitrates[0];
            } else if (frameRate == 48) {
                result = bitrates[1];
            } else if (frameRate == 30) {
                result = bitrates[2];
            } else if (frameRate == 24) {
                result = bitrates[2];
            } else if (frameRate == 16) {
                result = bitrates[3];
            }
        }
        return result;
    }

    public int resolveBitrate(int bitrateOption, int resolution, int frameRateOption) {
        // For example, option 5 gives bitrates[5] = 4,000,000. Option 2 has no case, so it keeps
        // 8,000,000, which equals bitrates[2].
        int result = 8000000;

        // option 0 derives the bitrate from resolution and frame rate; other options fall back to 8 Mbps
        switch (bitrateOption) {
            case 0:
                result = bitrateForFrameRate(resolution, frameRateOption);
                break;
            case 1:
                result = bitrates[0];
                break;
            case 3:
                result = bitrates[3];
                break;
            case 4:
                result = bitrates[4];
                break;
            case 5:
                result = bitrates[5];
                break;
            case 6:
                result = bitrates[6];
                break;
            case 7:
                result = bitrates[7];
                break;
            case 8:
                result = bitrates[8];
                break;
        }
        return result;
    }

    /**
     * Only raises the flag. The actual teardown happens on the recording thread when its poll loop
     * sees the flag.
     */
    public final void quit() {
        stopped.set(true);
        Logger.logError("takescreen:recThread", "MediaRecordThread QUIT END");
    }

    public void setResolution(int resolution) {
        // Sizes are portrait width×height. Unknown indices fall back to the option 0 size,
        // 1080×1920.
        switch (resolution) {
            case 0:
                videoWidth = 1080;
                videoHeight = 1920;
                break;
            case 1:
                videoWidth = 720;
                videoHeight = 1280;
                break;
            case 2:
                videoWidth = 360;
                videoHeight = 640;
                break;
            default:
                videoWidth = 1080;
                videoHeight = 1920;
                break;
        }

        // landscape display: swap the video dimensions
        if (displayWidth > displayHeight) {
            // For example, a 1920×1080 display with option 1 records at 1280×720 instead of
            // 720×1280.
            int temp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = temp;
        }
    }

    public int frameRateForQuality(int quality) {
        int result = 30;
        // Option 2 and any unknown index give 30 fps.
        switch (quality) {
            case 0:
                result = 60;
                break;
            case 1:
                result = 48;
                break;
            case 3:
                result = 24;
                break;
            case 4:
                result = 16;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void run() {
        try {
            try {
                // A short pause before the virtual display is created. An interrupt during it is
                // ignored.
                Thread.sleep(50);
            } catch (Exception e) {
            }

            try {
                // The virtual display renders straight into the recorder's input surface, so the
                // recorder must be prepared before run() starts.
                virtualDisplay = projection.createVirtualDisplay("screenrec", videoWidth, videoHeight, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
                Logger.logInfo("takescreen:recThread", "created virtual display: " + virtualDisplay);
                mediaRecorder.start();
                while (!stopped.get()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Logger.logWarning("takescreen:recThread", "interrupted exception");
                    }
                }
                Logger.logError("takescreen:recThread", "MediaRecordThread run go close()");
                Thread.sleep(50);
            } catch (Exception e) {
                Logger.logError("takescreen:recThread", "MediaRecordThread run Exception = " + e.toString());
            }
        } finally {
            // The display that feeds the surface is released before the recorder is stopped. This
            // cleanup runs whether recording started or failed.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaRecorder != null) {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                try {
                    // MediaRecorder.stop throws if no valid data was recorded, so the failure is
                    // logged and reset/release still run.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    Logger.logError("takescreen:recThread", "STOP runtime ex");
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        try {
            Thread.sleep(50);
            // The stream is closed only after the recorder has been released, because the recorder
            // writes through its descriptor.
            if (outputStream != null) {
                outputStream.close();
            }
            Logger.logError("takescreen:recThread", "MediaRecordThread run END");
        } catch (Exception e) {
            Logger.logError("takescreen:recThread", "fileOutputStream close error = " + e.toString());
        }
    }
}
