/*
 * Records the screen, and optionally the microphone, into an MPEG-4 file. prepare opens a
 * MuxerWrapper, picks video and audio encoder formats (falling back to a search over the encoders'
 * mime types), and creates a VirtualDisplay that mirrors the projection onto the video encoder's
 * input Surface. startRecording opens the microphone and starts an audio thread on its first call,
 * and every call drains ready video output into the muxer. That thread feeds AudioRecord chunks to
 * the audio encoder and drains it. The muxer starts once every expected track is added and stops
 * once each has finished. stopRecording sets the volatile stopRequested flag, which both ends the
 * video track and makes the audio thread send end of stream, finish its track and exit.
 */
package com.jallanex.utils.takescreen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ScreenRecorder {

    // Candidate audio parameters tried when the default audio format is not supported
    private static final int[]     sampleRates = new int[] { 44100, 22050, 11025, 8000 };
    /**
     * Iterated by findAudioFormat, but the mask is not written into the probed format.
     */
    private static final int[]     channelMasks = new int[] { AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO };
    /**
     * Bytes per sample, used only to derive the probed bitrate as sampleRate * channels * size;
     * for example 44100 * 2 * 2 = 176400.
     */
    private static final int[]     sampleSizes = new int[] { 2, 3, 4, 1 };
    private static final int[]     channelCounts = new int[] { 2, 1 };
    private static final int[]     aacProfiles = new int[] { MediaCodecInfo.CodecProfileLevel.AACObjectLC, MediaCodecInfo.CodecProfileLevel.AACObjectHE };

    // For video
    private static final int[]     videoBitrates = new int[] { 20000000, 14000000, 10000000, 4000000 };
    /**
     * Tried from highest to lowest for each bitrate by findVideoFormat.
     */
    private static final int[]     frameRates = new int[] { 45, 30, 25, 15, 10 };
    private static final int[][]   videoPresets = new int[][] { 
        new int[] { 1080, 1920, 20000000, 30 },
        new int[] { 720, 1280, 14000000, 30 },
        new int[] { 480, 720, 10000000, 30 },
        new int[] { 480, 720, 4000000, 15 },
        new int[] { 352, 576, 4000000, 25 }};

    private static final int[]     colorFormats = new int[] { 
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible
    };


    // video
    private int                    videoColorFormat;
    private int                    videoBitrate;
    private int                    videoFrameRate;
    private int                    videoWidth;
    private int                    videoHeight;
    /**
     * Set from the encoder's format change in drainEncoder.
     */
    private MediaFormat            videoOutputFormat;
    private MediaFormat            videoFormat;
    private TrackInfo              videoTrackInfo;
    private MediaCodec.BufferInfo  videoBufferInfo;
    private MediaCodec             videoCodec;
    /**
     * Created by the video encoder between configure and start, and handed to the VirtualDisplay
     * as its render target, so captured frames reach the encoder without copies in this class.
     */
    private Surface                inputSurface;
    private String                 videoMime;

    // For audio ..
    private int                    audioSampleRate;
    private int                    audioChannels;
    private int                    audioAacProfile;
    private int                    audioSampleSize;
    private int                    audioBitrate;
    private String                 audioMime;
    private MediaFormat            audioOutputFormat;
    private MediaFormat            audioFormat;
    private TrackInfo              audioTrackInfo;
    private MediaCodec.BufferInfo  audioBufferInfo;
    private MediaCodec             audioCodec;

    // For audio recording ..
    private AudioRecord audioRecord;

    // Data
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Shared by both tracks. Each TrackInfo keeps a reference to it, and drainEncoder writes
     * through that reference.
     */
    private MuxerWrapper muxer;

    private MediaCodecList codecList;
    long startTimeNs;
    int videoFrameCount = 0;

    /**
     * Volatile because the audio thread polls it. The audio loop does no work until startRecording
     * sets it.
     */
    volatile boolean isRecording = false;
    /**
     * Only read and cleared by the audio thread in the shown code. When set, it sends end of
     * stream on the next loop pass.
     */
    boolean audioEosRequested = false;
    /**
     * Makes the microphone setup and start time in startRecording happen once per recorder.
     */
    boolean firstStart = true;
    boolean recordAudio = true;

    ArrayList<String> videoMimeTypes = new ArrayList<String>();
    ArrayList<String> audioMimeTypes = new ArrayList<String>();

    /**
     * Bytes returned by the last AudioRecord read, clamped to 0 on error before queueing.
     */
    int  audioReadSize;
    /**
     * Base time in µs that computeAudioPts counts written samples from. A zero audioSamplesWritten
     * resets it on the next chunk.
     */
    long audioBaseTimeUs = 0;
    long audioSamplesWritten = 0;	      
    long audioPtsUs;

    /**
     * Volatile because stopRecording writes it on the caller's thread while the audio thread reads
     * it.
     */
    private volatile boolean stopRequested = false;
    /**
     * Last audio presentation time written to the muxer. It is reset to 0 when the audio encoder
     * is released.
     */
    private long lastAudioPtsUs = 0;

    /**
     * Ties a track to its muxer. trackIndex is -1 until the encoder reports its output format and
     * addTrack returns the real index.
     */
    class TrackInfo {
        MuxerWrapper     muxer;
        int              trackIndex = 0;
    }

    /**
     * Counts tracks against trackCount. The MediaMuxer is started when numTracksAdded reaches it
     * and stopped when numTracksFinished reaches it, because MediaMuxer needs every track added
     * before start.
     */
    class MuxerWrapper {
        MediaMuxer 		muxer;
        int 				trackCount = 2;
        boolean 		started = false;
        int 				numTracksAdded = 0;
        int 				numTracksFinished = 0;
        Object 			muxerLock = new Object();

        public MuxerWrapper(File file, int format, boolean createAudioTrack) {
            // Two tracks with audio, one without. createAudioRecord lowers this to 1 when the
            // microphone cannot be opened.
            trackCount = (createAudioTrack) ? 2 : 1;

            openMuxer(file, format);
        }

        private void openMuxer(File file, int format) {
            // The new wrapper's muxer is still null here, so only the virtual display part of
            // stopMuxer runs. It releases a display left from an earlier prepare.
            stopMuxer();

            try {
                muxer = new MediaMuxer(file.toString(), format);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }
        }

        public int addTrack(MediaFormat trackFormat) {
            // Guarded by the recorder's trackLock, which drainEncoder already holds when it calls
            // this. Java locks are reentrant, so the nested entry does not block.
            synchronized (trackLock) {
                numTracksAdded++;
                int trackIndex = muxer.addTrack(trackFormat);
                Logger.logError("takescreen:encoder", "addTrack : " + trackFormat.toString());
                if (numTracksAdded == trackCount) {
                    Logger.logDebug("takescreen:encoder", "All tracks added, starting " + ((this == ScreenRecorder.this.muxer) ? "muxer1" : "muxer2") + "!");
                    muxer.start();
                    started = true;
                }

                return trackIndex;
            }
        }

        /**
         * Synchronized on the wrapper itself, not on trackLock, so the video and audio threads
         * cannot both see the count reach trackCount.
         */
        public synchronized void finishTrack() {
            Logger.logError("takescreen:encoder", "finishTrack : numTracksFinished = " + numTracksFinished);
            numTracksFinished++;
            if (numTracksFinished == trackCount) {
                Logger.logDebug("takescreen:encoder", "All tracks finished, stopping " + ((this == ScreenRecorder.this.muxer) ? "muxer1" : "muxer2") + "!");
                stopMuxer();
            }
        }

        public boolean allTracksAdded() {
            return (numTracksAdded == trackCount);
        }

        public boolean allTracksFinished() {
            return (numTracksFinished == trackCount);
        }

        /**
         * MediaMuxer.stop can throw, for example when the muxer was never started, so the catch
         * still releases it. Counters and the started flag are reset afterwards. Stopping also
         * releases the outer recorder's virtual display.
         */
        public void stopMuxer() {
            if (muxer != null) {
                if (!allTracksFinished()) {
                    Logger.logError("takescreen:encoder", "Stopping Muxer before all tracks added!");
                }
                if (!started) {
                    Logger.logError("takescreen:encoder", "Stopping Muxer before it was started");
                }
                try {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                } catch(Exception e) {
                    Logger.logError("takescreen:encoder", "muxer stop fail");
                    muxer.release();
                    muxer = null;
                }
                started = false;
                numTracksAdded = 0;
                numTracksFinished = 0;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
    }

    /**
     * Serialises track registration between the video drain and the audio thread.
     */
    private Object trackLock = new Object();

    /*
     * Computes the presentation time of an audio chunk of numBytes samples
     * at the audio sample rate. The time continues from a running base time and is re-based
     * to the current time when the audio falls behind by more than twice the
     * chunk length.
     */
    private long computeAudioPts(long timeNs, long numBytes) {
        long nowUs = timeNs;

        long numSamples = numBytes;
        // At 8000 Hz, for example, 1024 samples give 128000 µs. The result is the start time of
        // the chunk.
        long lengthUs = (1000000L * numSamples) / audioSampleRate;
        nowUs = nowUs - lengthUs;

        // The first chunk after a reset fixes the base at that chunk's start time.
        if (audioSamplesWritten == 0) {
            audioBaseTimeUs = nowUs;
            audioSamplesWritten = 0;
        }
        // Expected start of this chunk from the samples counted so far. For example, base 0, 8000
        // written at 8000 Hz gives 1000000 µs.
        long calculatedTimeUs = audioBaseTimeUs + (1000000L * audioSamplesWritten) / audioSampleRate;

        // Re-bases when the chunk starts at least two chunk lengths later than expected. At 8000
        // Hz with 1024-sample chunks (128000 µs), a gap of 256000 µs or more re-bases, while a gap
        // of 200000 µs keeps the counted time.
        if (nowUs - calculatedTimeUs >= lengthUs * 2) {
            audioBaseTimeUs = nowUs;
            audioSamplesWritten = 0;
            calculatedTimeUs = audioBaseTimeUs;
        }

        // Despite the name, numBytes is a sample count here, because the caller passes bytes / 2
        // per channel.
        audioSamplesWritten += numBytes;

        return calculatedTimeUs;
    }


    private boolean isVideoType(String mimeType) {
        return mimeType.startsWith("video");
    }

    private boolean isAudioType(String mimeType) {
        return mimeType.startsWith("audio");
    }

    /**
     * Searches mime type, then sample rate, mask, sample size, channel count and AAC profile, in
     * the array orders, and keeps the first format an encoder accepts. The chosen values are
     * stored in the audio fields that setAudioFormat and createAudioRecord read. It returns false
     * when nothing matches.
     */
    private boolean findAudioFormat() {
        MediaFormat format = new MediaFormat();
        String codecName = null;

        for (String mimetype : audioMimeTypes) {
            for (int sampleRate : sampleRates) {
                for (int mask : channelMasks) {
                    for (int size : sampleSizes) {
                        for (int channels : channelCounts) {
                            for (int profile : aacProfiles) {
                                format = MediaFormat.createAudioFormat(mimetype, sampleRate, channels);
                                format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
                                format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channels * size);

                                codecName = codecList.findEncoderForFormat(format);
                                Logger.logDebug("takescreen:encoder", " --- " + format);

                                if (codecName != null) {
                                    Logger.logError("takescreen:encoder", "FIND !!!");

                                    audioMime = mimetype;
                                    audioSampleRate = sampleRate;
                                    audioChannels = channels;
                                    audioAacProfile = profile;
                                    audioSampleSize = size;
                                    audioBitrate = sampleRate * channels * size;

                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Tries mime types in encoder-list order, then bitrates from highest and frame rates from
     * highest. The first match wins. Each probe uses the size the encoder is then configured with.
     */
    private boolean findVideoFormat(int width, int height) {
        MediaFormat format = new MediaFormat();
        String codecName = null;

        Logger.logInfo("takescreen:encoder", "findVideoFormat");
        for (String mimetype : videoMimeTypes) {
            for (int bitrate : videoBitrates) {
                for (int fps : frameRates) {
                    format = MediaFormat.createVideoFormat(mimetype, width, height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                    codecName = codecList.findEncoderForFormat(format);
                    Logger.logDebug("takescreen:encoder", " +++ " + format);

                    if (codecName != null) {
                        Logger.logError("takescreen:encoder", "find ! " + format);

                        videoMime = mimetype;
                        videoWidth = width;
                        videoHeight = height;
                        videoBitrate = bitrate;
                        videoFrameRate = fps;
                        videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * First asks for AVC at the caller's size, bitrate and frame rate. When no encoder accepts
     * that, findVideoFormat keeps the size but may change mime type, bitrate and frame rate, so
     * the virtual display created later with the same size still matches. When nothing matches, an
     * IOException aborts prepare.
     */
    private boolean setVideoFormat(int width, int height, int bitrate, int fps) throws IOException {
        String codecName = null;
        videoBufferInfo = new MediaCodec.BufferInfo();
        videoTrackInfo = new TrackInfo();

        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);   // <- sec

        Logger.logInfo("takescreen:encoder", "setVideoFormat");
        codecName = codecList.findEncoderForFormat(videoFormat);
        Logger.logError("takescreen:encoder", "codec = " + codecName);
        Logger.logError("takescreen:encoder", "format = " + videoFormat);

        if (codecName == null) {
            Logger.logError("takescreen:encoder", "SKIPPING test: no support for " + videoFormat);

            // retry with a supported format found by search
            if (findVideoFormat(width, height)) {
                videoFormat = MediaFormat.createVideoFormat(videoMime, videoWidth, videoHeight);
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            } else {
                throw new IOException();
            }

        }

        // Creates the encoder by the mime type in the final format, which may be the searched one
        // rather than AVC.
        videoCodec = MediaCodec.createEncoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows createInputSurface only after configure and before start, so these
        // three calls must stay in this order.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();

        // -1 marks the track as not yet added. drainEncoder replaces it when the encoder reports
        // its output format.
        videoTrackInfo.trackIndex = -1;
        videoTrackInfo.muxer = muxer;

        Logger.logError("takescreen:encoder", " setVideoFormat Complete " );

        return true;
    }


    /**
     * Tries AAC-LC at 8000 Hz mono and 128000 bit/s, and otherwise takes the first format
     * findAudioFormat accepts. Either branch sets audioMime, audioSampleRate and audioChannels,
     * which createAudioRecord and computeAudioPts depend on. When no format is found, an
     * IOException aborts prepare.
     */
    private boolean setAudioFormat() throws IOException {
        String codecName = null;
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioTrackInfo = new TrackInfo();


        audioFormat = new MediaFormat();
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        codecName = codecList.findEncoderForFormat(audioFormat);
        if (codecName == null) {
            Logger.logError("takescreen:encoder", "SKIPPING test: no support for " + audioFormat);

            // retry with a supported format found by search
            if (findAudioFormat()) {
                audioFormat = null;
                audioFormat = new MediaFormat();
                audioFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannels);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, audioAacProfile);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioSampleRate * audioChannels * audioSampleSize);

            } else {
                throw new IOException();
            }
        } else {
            audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
            audioSampleRate = 8000;
            audioChannels = 1;
            audioAacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            audioBitrate = 128000; //map to 128K
        }

        // audioMime always matches the configured format here, because both branches above set it.
        audioCodec = MediaCodec.createEncoderByType(audioMime);
        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioCodec.start();

        audioTrackInfo.trackIndex = -1;
        audioTrackInfo.muxer = muxer;

        Logger.logError("takescreen:encoder", " setAudioFormat Complete ");
        return true;
    }

    /**
     * Captures the mic 16-bit at the encoder format's sample rate and channel count (8000 Hz mono by
     * default), which computeAudioPts also uses.
     */
    private void createAudioRecord() {

        // Determine ideal parameters
        final int IDEAL_SAMPLE_RATE = audioSampleRate;
        final int IDEAL_CHANNEL_CONFIG = (audioChannels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int IDEAL_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        final int IDEAL_BUFFER_SIZE = 10240; // 10K

        // Uses 10240 bytes unless the platform minimum is larger. Then it rounds the minimum up to
        // the next 1024 and doubles it; a minimum of 12000 gives (11 + 1) * 1024 * 2 = 24576
        // bytes.
        int bufferSize = AudioRecord.getMinBufferSize(IDEAL_SAMPLE_RATE,
                IDEAL_CHANNEL_CONFIG, IDEAL_AUDIO_FORMAT);
        if (IDEAL_BUFFER_SIZE < bufferSize) {
            bufferSize = ((bufferSize / 1024)+1) * 1024 * 2;
        } else {
            bufferSize = IDEAL_BUFFER_SIZE;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                IDEAL_SAMPLE_RATE,
                IDEAL_CHANNEL_CONFIG,
                IDEAL_AUDIO_FORMAT,
                bufferSize);
        // A microphone that cannot be opened (in use, or no permission) leaves the recording
        // without sound: the muxer then waits for the video track alone.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            releaseAudioEncoder();
            muxer.trackCount = 1;
        }
    }

    /**
     * Does nothing when the microphone could not be opened. In that case no audio track exists,
     * and trackCount was lowered to 1.
     */
    private void startAudioThread() {
        if (audioRecord == null) {
            return;
        }

        /* Start recording audio on a separate thread to add it to the stream */
        new Thread(new Runnable() {
            @Override
            public void run() {

                audioRecord.startRecording();

                while (true) {
                    // Keeps looping without reading until startRecording sets isRecording.
                    if (!isRecording) {
                        continue;
                    }

                    // A snapshot is used so that the flag cleared at the end of this pass is the
                    // same value acted on in it.
                    final boolean audioEosRequested_ = audioEosRequested;
                    if (audioEosRequested_ || stopRequested) {
                        Logger.logDebug("takescreen:encoder",
                                "Audio loop caught audioEosRequested / fullStopReceived " +
                                        audioEosRequested_ + " " + stopRequested);
                        // Queues one last chunk flagged END_OF_STREAM before the drain below.
                        sendAudioToEncoder(true);
                    }

                    if (stopRequested){
                        audioRecord.stop();
                    }

                    // With end of stream, drainEncoder releases the audio encoder and finishes the
                    // audio track. Otherwise it writes whatever encoded output is ready.
                    synchronized(audioTrackInfo.muxer.muxerLock) {
                        drainEncoder(audioCodec, audioBufferInfo,
                                audioTrackInfo, audioEosRequested_ || stopRequested);
                    }

                    if (audioEosRequested_) {
                        audioEosRequested = false;
                    }
                    if (stopRequested) {
                        Logger.logDebug("takescreen:encoder",
                                "fullStopReceived!! Thread exit!! statue = "+audioRecord.getState());
                        // The drain above has already set audioCodec to null, so these calls
                        // return at once. The work left is releasing the AudioRecord and leaving
                        // the loop.
                        sendAudioToEncoder(true);
                        synchronized(audioTrackInfo.muxer.muxerLock) {
                            drainEncoder(audioCodec, audioBufferInfo,
                                    audioTrackInfo, audioEosRequested_ || stopRequested);
                        }

                        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            audioRecord.stop();
                            audioRecord.release();
                            audioRecord = null;
                        }

                        break;
                    } else {
                        // The normal path queues one microphone chunk per pass, after draining.
                        sendAudioToEncoder(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Has two modes. With endOfStream, it releases the encoder and finishes its track without
     * reading output. Otherwise it dequeues output with a 100 µs timeout until none is ready. It
     * then registers the track on its first format change and writes data only once the muxer has
     * started. Returning when no output is ready lets the callers interleave feeding and draining.
     */
    private void drainEncoder(MediaCodec codec, MediaCodec.BufferInfo bufferInfo,
                              TrackInfo track, boolean endOfStream) {
        if (codec == null) return;

        final MuxerWrapper muxer = track.muxer;

        final int TIMEOUT_USEC = 100;
        if (endOfStream) {
            // At end of stream the encoder is released right away without draining its output
            Logger.logInfo("takescreen:encoder",
                    "drain" + ((codec == videoCodec) ? "Video" : "Audio") + "Encoder(" +
                            endOfStream + ")");
            if (codec == videoCodec) {
                Logger.logDebug("takescreen:encoder", "Stopping and releasing video encoder" );
                releaseVideoEncoder();
                muxer.finishTrack();
            } else if (codec == audioCodec) {
                Logger.logDebug("takescreen:encoder", "Stopping and releasing audio encoder" );
                releaseAudioEncoder();
                muxer.finishTrack();
            }
            return;
        }

        for (;;) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    try {
                        // wait 10ms
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.logWarning("takescreen:encoder", "interrupted exception");
                    }
                    break;      // out of while
                } else {
                    try {
                        // wait 10ms
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.logWarning("takescreen:encoder", "interrupted exception");
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer cannot take a new track once started, so a later format change is only
                // logged.
                if (muxer.started) {
                    Logger.logError("takescreen:encoder", "format changed after muxer start! Can we ignore?");
                    continue;
                }

                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = codec.getOutputFormat();
                if (codec == videoCodec) {
                    videoOutputFormat = newFormat;
                    Logger.logWarning("takescreen:encoder", "OUTPUT_FORMAT_CHANGED Video");
                }  else if ( codec == audioCodec) {
                    audioOutputFormat = newFormat;
                    Logger.logWarning("takescreen:encoder", "OUTPUT_FORMAT_CHANGED Audio");
                }

                // Only the first format change per recording adds the track. Once trackCount
                // tracks exist, addTrack has already started the muxer.
                synchronized (trackLock) {
                    if (!muxer.allTracksAdded()) {
                        track.trackIndex = muxer.addTrack(newFormat);
                    }
                }
                Logger.logWarning("takescreen:encoder", "OUTPUT_FORMAT_CHANGED trackInfo.index = " + track.trackIndex);

                // Until the other track registers, the muxer is not started, so this drain returns
                // instead of pulling buffers that would be dropped.
                if (!muxer.allTracksAdded()) break;  // out of while
            } else if (encoderStatus < 0) {
                Logger.logWarning("takescreen:encoder",
                        "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encoderOutputBuffer = codec.getOutputBuffer(encoderStatus);
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Logger.logInfo("takescreen:encoder", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Output that arrives before every track is added is discarded, and its buffer
                    // is still returned below.
                    if (!track.muxer.started) {
                        Logger.logError("takescreen:encoder", "Muxer not started. dropping " + (codec == videoCodec ? " video" : " audio") + " frames");
                    } else {
                        encoderOutputBuffer.position(bufferInfo.offset);
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        if (codec == audioCodec) {
                            // Keeps audio timestamps from going backwards. A time below the last
                            // one written becomes that time plus 23219 µs, so last 1000000 and new
                            // 990000 give 1023219.
                            if (bufferInfo.presentationTimeUs < lastAudioPtsUs) {
                                bufferInfo.presentationTimeUs = lastAudioPtsUs + 23219;
                            }
                            lastAudioPtsUs = bufferInfo.presentationTimeUs;
                        }
                        // Clamps negative times to 0 before writing.
                        if (bufferInfo.presentationTimeUs < 0) bufferInfo.presentationTimeUs = 0;
                        Logger.logDebug("takescreen:encoder", "writeSampleData " + ((codec == videoCodec) ? "Video" : "Audio")  + ", trackInfo.index = " + track.trackIndex);
                        muxer.muxer.writeSampleData(track.trackIndex, encoderOutputBuffer, bufferInfo);
                    }
                }

                // Every dequeued output buffer goes back to the codec whether written or dropped,
                // otherwise the encoder runs out of buffers.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Logger.logWarning("takescreen:encoder", "reached end of stream unexpectedly");
                    } else {
                        Logger.logInfo("takescreen:encoder", "end of " + ((codec == videoCodec) ? " video" : " audio") + " stream reached. ");
                        if (endOfStream && stopRequested) {

                            if (codec == videoCodec) {
                                Logger.logDebug("takescreen:encoder", "Stopping and releasing video encoder" );
                                releaseVideoEncoder();
                                muxer.finishTrack();
                            } else if (codec == audioCodec) {
                                Logger.logDebug("takescreen:encoder", "Stopping and releasing audio encoder" );
                                releaseAudioEncoder();
                                muxer.finishTrack();
                            }

                        }
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Also resets the frame counter. videoCodec is null afterwards, so a repeated call or a later
     * drain does nothing.
     */
    private void  releaseVideoEncoder() {
        videoFrameCount = 0;
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
    }

    /**
     * Also resets lastAudioPtsUs, so a later audio stream is not pushed to times after the old
     * one.
     */
    private void  releaseAudioEncoder() {
        lastAudioPtsUs = 0; 
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
    }

    /**
     * Sets stopRequested before draining, so the audio thread also begins its shutdown. The drain
     * with end of stream releases the video encoder and finishes the video track. The muxer stops
     * once the audio thread finishes its track too, or at once when there is only one track.
     */
    public void stopRecording() {
        stopRequested = true;
        Logger.logError("takescreen:encoder", "stopRecording start");
        drainEncoder(videoCodec, videoBufferInfo, videoTrackInfo, stopRequested);

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        Logger.logError("takescreen:encoder", "stopRecording end");
    }

    /**
     * Releases the encoders this recorder still holds.
     */
    public void release() {
        // Both release methods check for null, so this is harmless after stopRecording has already
        // released the encoders.
        releaseVideoEncoder();
        releaseAudioEncoder();
    }

    public ScreenRecorder(MediaProjection mediaProjection, boolean recordAudio) {
        this.recordAudio = recordAudio;
        this.mediaProjection = mediaProjection;
    }

    /**
     * The order matters. The muxer is opened first, because setVideoFormat and setAudioFormat bind
     * their TrackInfo to it. The encoders come before the virtual display, because the display
     * renders into the video encoder's input Surface. bitrate and frameRate reach only the first
     * AVC attempt.
     */
    public void prepare(int width, int height, int bitrate, int frameRate, int dpi, File file) throws IOException {
        boolean ret = false;

        // Set Muxer
        muxer = new MuxerWrapper(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, recordAudio);

        // Alloc Codec
        codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        // Enumerate Video String Support
        for (final MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            // Collects the mime types of every encoder, in list order and with repeats, as the
            // search order for the format fallbacks.
            if (codecInfo.isEncoder()) {
                Logger.logDebug("takescreen:encoder", codecInfo.toString());
                Logger.logError("takescreen:encoder", "codemName = " + codecInfo.getName());

                for (String type : codecInfo.getSupportedTypes()) {
                    Logger.logWarning("takescreen:encoder", "supportedType = " + type);
                    if (isAudioType(type)) {
                        Logger.logDebug("takescreen:encoder", "add audio_type to arr = " + type); 
                        audioMimeTypes.add(type);
                    } else if (isVideoType(type)) {
                        Logger.logDebug("takescreen:encoder", "add video_type to arr = " + type); 
                        videoMimeTypes.add(type);
                    }
                }
            }
        }
        ret = setVideoFormat(width, height, bitrate, frameRate);
        if (ret) {
            if (recordAudio){
                ret = setAudioFormat();
            }
        }

        if (!ret) {
            throw new IOException();
        }

        // Uses the same width and height as the encoder. AUTO_MIRROR mirrors the default display's
        // content when the projection has nothing of its own to show.
        virtualDisplay = mediaProjection.createVirtualDisplay("screenrec",
                width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface, null, null);

        Logger.logInfo("takescreen:encoder", "created virtual display: " + virtualDisplay);

    }

    /**
     * Blocks until the encoder frees an input buffer, reads up to 2048 bytes from the microphone
     * into it, and stamps it from System.nanoTime through computeAudioPts. For example, 2048 bytes
     * of 16-bit mono are 1024 samples, which is 128000 µs at 8000 Hz.
     */
    public void sendAudioToEncoder(boolean endOfStream) {
        if (audioCodec == null){
            return;
        }
        // send current frame data to encoder
        try {
            int inputBufferIndex = audioCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferIndex);
                final int READ_SIZE = 2048;
                inputBuffer.clear();
                audioReadSize = audioRecord.read(inputBuffer, READ_SIZE);
                audioPtsUs = (System.nanoTime()) / 1000L;

                // 16-bit samples: two bytes per sample and channel
                audioPtsUs = computeAudioPts(audioPtsUs, audioReadSize / (2 * audioChannels));

                if (audioReadSize == AudioRecord.ERROR_INVALID_OPERATION) {
                    Logger.logError("takescreen:encoder", "Audio read error: invalid operation");
                }
                if (audioReadSize == AudioRecord.ERROR_BAD_VALUE) {
                    Logger.logError("takescreen:encoder", "Audio read error: bad value");
                }
                // A failed read still hands the input buffer back, empty.
                if (audioReadSize < 0) {
                    audioReadSize = 0;
                }

                // 미디어 엔코더로 데이터 전달
                if (endOfStream) {
                    Logger.logDebug("takescreen:encoder", "EOS received in sendAudioToEncoder");
                    // The END_OF_STREAM flag tells the encoder no more input follows, so its
                    // output ends with a buffer carrying that flag.
                    audioCodec.queueInputBuffer(inputBufferIndex, 0, audioReadSize, audioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    audioCodec.queueInputBuffer(inputBufferIndex, 0, audioReadSize, audioPtsUs, 0);
                }
            }
        } catch (Throwable t) {
            // Any failure is only logged, so one bad chunk does not end the audio thread.
            Logger.logError("takescreen:encoder", "_offerAudioEncoder exception");
            t.printStackTrace();
        }
    }

    /**
     * Only the first call opens the microphone, starts the audio thread and records the start
     * time. Every call then drains whatever video output is ready, so video reaches the muxer only
     * as often as this is called.
     */
    public void startRecording() {
        // Clearing the flag first makes the drain below a normal drain rather than an
        // end-of-stream release.
        stopRequested = false;
        if (firstStart) {
            Logger.logError("takescreen:encoder", "startRecording mRecordAudio = "+recordAudio);
            if (recordAudio) {
                createAudioRecord();
                startAudioThread();
            }

            isRecording = true;
            startTimeNs = System.nanoTime();
            firstStart = false;
        }

        drainEncoder(videoCodec, videoBufferInfo, videoTrackInfo, stopRequested);
    }
}
