/*
 * Trims a source video to a time window and writes it to a new MP4 in a folder named after the
 * source, either copying the source's own audio or replacing it with audio decoded from the first
 * background clip and re-encoded to AAC. startMix stores the parameters and runs MuxTask on a new
 * thread. MuxTask copies the video samples first, then either copies the audio samples itself or
 * starts a decode thread and an encode thread that pass raw PCM through a locked queue. Progress
 * is broadcast as a weighted blend of the video and audio positions, and a final broadcast carries
 * the source and output paths. cancel sets a flag that the main loops check and that silences both
 * broadcasts.
 */
package com.zensavan.maker_screen.mixer;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.model.BgmInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioMixer {
    /**
     * Used as the dequeueOutputBuffer timeout in microseconds, so polling for output returns
     * almost at once when nothing is ready.
     */
    private final int timeoutUs = 5;
    private MediaExtractor sourceExtractor;
    /**
     * Written by the decode thread and read by the encode thread, hence volatile.
     */
    private volatile boolean decodeEnded = false;
    private MediaCodec decoder;
    private MediaCodec.BufferInfo decodeInfo;
    private ByteBuffer videoBuffer;
    private ByteBuffer audioBuffer;
    private Thread decodeThread;
    private Thread encodeThread;
    private int clipIndex = 0;
    private MediaExtractor decodeExtractor;
    private long bytesDecoded = 0;
    /**
     * Decoded PCM chunks in arrival order, filled by the decode thread and drained by the encode
     * thread; enqueuePcm and pollPcm guard it with the same monitor.
     */
    private ArrayList<byte[]> pcmQueue;
    private MediaMuxer muxer;
    private String outputPath;
    private MediaFormat audioFormat, videoFormat;
    private MediaCodec encoder;
    private MediaCodec.BufferInfo encodeInfo;
    private volatile boolean encodeEnded = false;
    private long endUs;
    private volatile boolean cancelled = false;
    private List<BgmInfo> clips;
    /**
     * Audio and video positions, relative to the window start, that feed updateProgress.
     */
    private long lastAudioTimeUs = 0;
    /**
     * Running count of PCM bytes handed to the encoder, from which each chunk's timestamp is
     * derived.
     */
    private long pcmBytesEncoded = 0;
    /**
     * Length of the output window; MuxTask sets it and may extend it, and encodeStep stops at the
     * first frame beyond it.
     */
    private long totalDurationUs = 0;
    private long startOffsetUs;
    private long lastVideoTimeUs = 0;
    private String sourcePath;
    /**
     * Last percentage broadcast; it starts at 0, so a result of 0 is never sent.
     */
    private int lastProgress;
    private double videoWeight;
    private double audioWeight;

    /**
     * Broadcasts the percentage through the application's broadcast manager unless the mix was
     * cancelled.
     */
    private void sendProgress(int progress) {
        if (!cancelled) {
            Intent intent = new Intent("com.eaglemobi.gamerecorder.updatemixprogress");
            intent.putExtra("progress", progress);
            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Locks on this, the same monitor pollPcm uses, so the two threads never touch the list at
     * once.
     */
    private void enqueuePcm(byte[] bytes) {
        synchronized (this) {
            pcmQueue.add(bytes);
        }
    }

    /**
     * Configures and starts an AAC encoder, then resets the end flags, the PCM queue and the audio
     * clock for a new mix. If the encoder cannot be created, the IOException is only logged.
     */
    private void setupAudioEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 131072);
        byte[] csd = new byte[2];
        csd[0] = 0x12;
        csd[1] = 0x10;
        // codec specific data: AAC LC, 44.1 kHz, stereo
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (IOException ex) {
            Log.e("Encoder", ex.getStackTrace().toString());
        }
        // MuxTask hands this format to muxer.addTrack, so the output's audio track carries the
        // same settings and codec data as the encoder.
        audioFormat = format;
        lastAudioTimeUs = 0;
        decodeEnded = false;
        encodeEnded = false;
        pcmQueue = new ArrayList<>();
        encodeInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Opens the clip at clipIndex, picks its first audio track and starts a decoder for it. Both
     * worker threads start even when the clip has no audio, so the encode loop still closes the
     * output; on an IOException neither starts.
     */
    private void setupAudioDecoder() {
        BgmInfo clip = clips.get(clipIndex);
        decodeExtractor = new MediaExtractor();
        try {
            MediaFormat format = null;
            decodeExtractor.setDataSource(clip.path);
            int trackCount = decodeExtractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat trackFormat = decodeExtractor.getTrackFormat(i);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    decodeExtractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (format != null) {
                decodeEnded = false;
                // A fresh queue for this clip, created before the threads start.
                pcmQueue = new ArrayList<>();
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                decoder.configure(format, null, null, 0);
                decoder.start();
                decodeInfo = new MediaCodec.BufferInfo();
            } else {
                Log.e("Decoder", clip.path + " codec unsupported!");
                // With no audio to decode, EncodeLoop finishes the video alone.
                decodeEnded = true;
            }
            // The threads start only after the decoder and decodeInfo exist, since DecodeLoop uses
            // both at once.
            decodeThread = new Thread(new DecodeLoop());
            decodeThread.start();
            encodeThread = new Thread(new EncodeLoop());
            encodeThread.start();
        } catch (IOException ex) {
            Log.e("Decoder", ex.getStackTrace().toString());
        }
    }

    /**
     * Takes the oldest chunk, or returns null when the queue is empty, in which case encodeStep
     * only drains encoder output.
     */
    private byte[] pollPcm() {
        byte[] bytes = null;
        synchronized (this) {
            if (!pcmQueue.isEmpty()) {
                bytes = pcmQueue.get(0);
                pcmQueue.remove(0);
            }
        }
        return bytes;
    }

    /**
     * Feeds one compressed sample to the decoder, then copies every output buffer that is ready
     * into the PCM queue. dequeueInputBuffer(-1) blocks until an input buffer is free.
     */
    private void decodeStep() {
        int index;
        index = decoder.dequeueInputBuffer(-1);
        if (index >= 0) {
            ByteBuffer buffer = decoder.getInputBuffer(index);
            buffer.clear();
            int sampleSize = decodeExtractor.readSampleData(buffer, 0);
            // A negative size means the extractor has no more samples, which ends decoding.
            if (sampleSize < 0) {
                decodeEnded = true;
            } else {
                decoder.queueInputBuffer(index, 0, sampleSize, decodeExtractor.getSampleTime(), 0);
                decodeExtractor.advance();
                bytesDecoded += sampleSize;
            }
        } else {
            // A negative index from an unbounded wait gives no buffer to fill, so decoding stops
            // here.
            decodeExtractor.release();
            decodeEnded = true;
            return;
        }
        // The drain ends at the first index that is not a buffer (nothing ready within the
        // timeout, or a status code), or once encoding has ended, after which decoded output is no
        // longer queued.
        while (true) {
            index = decoder.dequeueOutputBuffer(decodeInfo, timeoutUs);
            if (index >= 0 && !encodeEnded) {
                ByteBuffer buffer = decoder.getOutputBuffer(index);
                byte[] bytes = new byte[decodeInfo.size];
                buffer.get(bytes);
                buffer.clear();
                enqueuePcm(bytes);
                // The buffer goes back to the decoder right after its bytes are copied, so the
                // decoder can reuse it.
                decoder.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    /**
     * Pushes at most one PCM chunk into the encoder, then writes each encoded frame that is ready
     * to the muxer. dequeueInputBuffer(-1) blocks until an input buffer is free.
     */
    private void encodeStep() {
        int index;
        byte[] bytes;
        ByteBuffer buffer;
        if ((bytes = pollPcm()) != null) {
            index = encoder.dequeueInputBuffer(-1);
            buffer = encoder.getInputBuffer(index);
            buffer.clear();
            buffer.put(bytes);
            buffer.limit(bytes.length);
            // The chunk's time follows from the PCM queued before it: 16-bit stereo at 44.1 kHz,
            // the encoder's input format, is 176400 bytes a second.
            encoder.queueInputBuffer(index, 0, bytes.length, pcmBytesEncoded * 1000000L / 176400, 0);
            // Counted after stamping, so the first chunk is at 0; after 352800 bytes, for example,
            // the next chunk is stamped 352800 * 1000000 / 176400 = 2000000 µs.
            pcmBytesEncoded += bytes.length;
        }
        index = encoder.dequeueOutputBuffer(encodeInfo, timeoutUs);
        // Track 1 is the mixed audio track, because MuxTask adds it after the video track and adds
        // no source audio when mixing.
        while (index >= 0) {
            buffer = encoder.getOutputBuffer(index);
            // The first frame past the window ends encoding, so a clip longer than the video is
            // cut at the video's length.
            if (encodeInfo.presentationTimeUs > totalDurationUs) {
                encodeEnded = true;
                break;
            } else {
                lastAudioTimeUs = encodeInfo.presentationTimeUs;
                Log.i("AudioProgress", "" + (lastAudioTimeUs * 1.0) / totalDurationUs);
                muxer.writeSampleData(1, buffer, encodeInfo);
                encoder.releaseOutputBuffer(index, false);
                index = encoder.dequeueOutputBuffer(encodeInfo, timeoutUs);
                updateProgress();
            }
        }
    }

    /**
     * Blends the two positions by their weights. With weights 2 and 8, video finished (ratio 1)
     * and audio halfway (0.5) gives (1*2 + 0.5*8) / 10 * 100 = 60. The cast truncates, and only a
     * changed value is clamped to 0..100 and sent.
     */
    private void updateProgress() {
        double percent = ((lastVideoTimeUs * 1.0 / totalDurationUs * videoWeight +
                lastAudioTimeUs * 1.0 / totalDurationUs * audioWeight) / (videoWeight + audioWeight)
        ) * 100;
        int progress = (int) percent;
        Log.e("Mixer", percent + "-" + progress);
        if (progress != lastProgress) {
            if (progress < 0) progress = 0;
            else if (progress > 100) progress = 100;
            lastProgress = progress;
            sendProgress(progress);
        }
    }

    /**
     * Sends the source and output paths unless the mix was cancelled.
     */
    private void sendComplete() {
        if (!cancelled) {
            Intent intent = new Intent("com.eaglemobi.gamerecorder.completemix");
            intent.putExtra("srcPath", sourcePath);
            intent.putExtra("dstPath", outputPath);
            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Only sets the flag; each loop sees it on its next pass.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Converts milliseconds to microseconds and returns at once, with the work on a new thread.
     * The long multiply keeps values past Integer.MAX_VALUE / 1000 ms from overflowing; an endMs
     * of 0 or less means the end of the video track.
     */
    public void startMix(String sourcePath, int startMs, int endMs, List<BgmInfo> clips) {
        this.clips = clips;
        this.sourcePath = sourcePath;
        startOffsetUs = startMs * 1000L;
        endUs = endMs * 1000L;
        Thread mixThread = new Thread(new MuxTask());
        mixThread.start();
    }

    private class MuxTask implements Runnable {

        @Override
        public void run() {
            // The output is always muxer.mp4 in this folder; mkdir creates only the last level of
            // the path.
            File dir = new File(FileNameUtil.getVideoDir() + FileNameUtil.getDisplayName(sourcePath));
            if (!dir.exists()) {
                dir.mkdir();
            }
            String dirPath = dir.getAbsolutePath();
            sourceExtractor = new MediaExtractor();
            videoBuffer = ByteBuffer.allocate(2 * 1024 * 1024);
            audioBuffer = ByteBuffer.allocate(128 * 1024);
            // With any clips, the source audio is replaced rather than copied.
            boolean needsMix = clips != null && clips.size() > 0;
            try {
                sourceExtractor.setDataSource(sourcePath);
                int trackCount = sourceExtractor.getTrackCount();
                outputPath = dirPath + "/muxer.mp4";
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int audioTrack = -1, videoTrack = -1;
                int audioMuxerTrack = -1, videoMuxerTrack = -1;
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = sourceExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        videoMuxerTrack = muxer.addTrack(format);
                        videoFormat = format;
                        if (endUs > 0) {
                            // For a 2000 ms to 10000 ms window this gives 10000000 - 2000000 =
                            // 8000000 µs.
                            totalDurationUs = endUs - startOffsetUs;
                        } else {
                            totalDurationUs = format.getLong(MediaFormat.KEY_DURATION) - startOffsetUs;
                        }
                        videoTrack = i;
                    } else if (mime.startsWith("audio/")) {
                        // While mixing, the source audio is not added to the muxer and is dropped.
                        if (!needsMix) {
                            audioFormat = format;
                            audioMuxerTrack = muxer.addTrack(format);
                        }
                        audioTrack = i;
                    }
                }
                // setupAudioEncoder must run first because it sets audioFormat; adding the track
                // after the video makes it index 1.
                if (needsMix) {
                    setupAudioEncoder();
                    muxer.addTrack(audioFormat);
                }
                // share of the overall progress taken by the video pass and by the audio pass
                if (clips == null || clips.size() == 0) {
                    if (audioTrack == -1) {
                        videoWeight = 10;
                        audioWeight = 0;
                    } else {
                        videoWeight = 8;
                        audioWeight = 2;
                    }
                } else {
                    videoWeight = 2;
                    audioWeight = 8;
                }
                // Every track is added before start, as MediaMuxer requires.
                muxer.start();
                sourceExtractor.selectTrack(videoTrack);
                // Copying starts at the key frame at or before the start offset, so the output
                // opens on a key frame; the window moves back to it.
                sourceExtractor.seekTo(startOffsetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // The window start becomes the key frame's time, so the first copied frame lands
                // at 0; totalDurationUs was computed from the requested start, and the growth
                // check below covers the extra frames.
                startOffsetUs = sourceExtractor.getSampleTime();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int sampleSize;
                // Copies one video sample at a time until the track ends, the window ends or the
                // mix is cancelled.
                while (!cancelled && ((sampleSize = sourceExtractor.readSampleData(videoBuffer, 0)) >= 0)) {
                    //获取帧大小
                    bufferInfo.size = sampleSize;
                    bufferInfo.offset = 0;
                    //获取帧类型
                    int sampleFlag = sourceExtractor.getSampleFlags();
                    if ((sampleFlag & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    } else {
                        bufferInfo.flags = 0;
                    }

                    //获取时间戳
                    long presentationTimeUs = sourceExtractor.getSampleTime();
                    //若当前时间戳大于剪切画面的结束时间，停止剪裁
                    if (endUs > 0 && presentationTimeUs > endUs) {
                        break;
                    }
                    //以微妙为单位
                    bufferInfo.presentationTimeUs = presentationTimeUs - startOffsetUs;
                    lastVideoTimeUs = bufferInfo.presentationTimeUs;
                    // Samples with a negative time after the shift are skipped.
                    if (bufferInfo.presentationTimeUs >= 0) {
                        // Grows the window to the last written video time, so the audio cutoff
                        // matches the video and the video ratio stays at or below 1.
                        if (bufferInfo.presentationTimeUs > totalDurationUs) {
                            totalDurationUs = bufferInfo.presentationTimeUs;
                        }
                        muxer.writeSampleData(videoMuxerTrack, videoBuffer, bufferInfo);
                    }
                    Log.w("VideoEncode", "" + bufferInfo.presentationTimeUs);
                    videoBuffer.clear();
                    sourceExtractor.advance();
                    updateProgress();
                }
                // When mixing, the worker threads finish the file: EncodeLoop releases the muxer
                // and sends the final broadcasts, and this thread does not wait for them.
                if (needsMix) {
                    sourceExtractor.release();
                    setupAudioDecoder();
                } else if (audioTrack != -1){
                    // Audio is copied in a second pass over the same extractor, with the same end
                    // check and time shift as the video.
                    sourceExtractor.unselectTrack(videoTrack);
                    sourceExtractor.selectTrack(audioTrack);
                    while (!cancelled && ((sampleSize = sourceExtractor.readSampleData(audioBuffer, 0)) >= 0)) {
                        //获取帧大小
                        bufferInfo.size = sampleSize;
                        bufferInfo.offset = 0;
                        //获取帧类型
                        int sampleFlag = sourceExtractor.getSampleFlags();
                        if ((sampleFlag & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        } else {
                            bufferInfo.flags = 0;
                        }

                        //获取时间戳
                        long presentationTimeUs = sourceExtractor.getSampleTime();
                        //若当前时间戳大于剪切画面的结束时间，停止剪裁
                        if (endUs > 0 && presentationTimeUs > endUs) {
                            break;
                        }
                        //以微妙为单位
                        bufferInfo.presentationTimeUs = presentationTimeUs - startOffsetUs;
                        // Drives the audio share (2 of 10) of the progress.
                        lastAudioTimeUs = bufferInfo.presentationTimeUs;
                        if (bufferInfo.presentationTimeUs >= 0) {
                            muxer.writeSampleData(audioMuxerTrack, audioBuffer, bufferInfo);
                        }
                        audioBuffer.clear();
                        sourceExtractor.advance();
                        updateProgress();
                    }
                    // Releasing the muxer closes the output before the final broadcasts.
                    sourceExtractor.release();
                    muxer.release();
                    sendProgress(100);
                    sendComplete();
                } else {
                    // With no audio track, the output holds video only.
                    sourceExtractor.release();
                    muxer.release();
                    sendProgress(100);
                    sendComplete();
                }
            } catch (IOException ex) {
                // An IOException is only logged, and no completion is broadcast.
                Log.e("Error", ex.getStackTrace().toString());
            }
        }
    }

    /**
     * Runs decodeStep until input runs out, encoding ends or the mix is cancelled.
     */
    private class DecodeLoop implements Runnable {

        @Override
        public void run() {
            while (!decodeEnded && !encodeEnded && !cancelled) {
                decodeStep();
            }
            // The decode thread owns the clip's decoder and extractor, and releases them when it
            // stops.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            decodeExtractor.release();
        }
    }

    /**
     * Runs encodeStep in a loop and is the only place that closes the mixed output: it stops the
     * encoder, releases the muxer and sends 100 and completion.
     */
    private class EncodeLoop implements Runnable {

        @Override
        public void run() {
            while (true) {
                // Encoding ends once decoding has ended and the queue is drained, or on cancel
                // (DecodeLoop stops on cancel without setting decodeEnded).
                if (decodeEnded || cancelled) {
                    if (pcmQueue.isEmpty() || cancelled) encodeEnded = true;
                }
                if (encodeEnded) {
                    encoder.stop();
                    encoder.release();
                    muxer.release();
                    sendProgress(100);
                    sendComplete();
                    return;
                } else {
                    encodeStep();
                }
            }
        }
    }
}
