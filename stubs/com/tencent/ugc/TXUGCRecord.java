// Stand-in for the Tencent LiteAV UGC SDK (not served by any registry): a recorder that counts time and writes placeholder files.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TXUGCRecord {
    private static TXUGCRecord instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener listener;
    private int videoResolution;
    private int aspectRatio;
    private int zoom;
    private int renderMode;
    private int recordSpeed;
    private boolean frontCamera;
    private boolean previewing;
    private String videoPath;
    private String coverPath;
    private long recordedMs;
    private long nextTickAt;
    private int maxDuration;

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) instance = new TXUGCRecord();
        return instance;
    }

    /**
     * This setter and the others only store their value, and nothing here reads it, so resolution,
     * ratio, zoom, render mode and speed don't change the output. The SDK applies them to the
     * recording.
     */
    public void setVideoResolution(int resolution) {
        videoResolution = resolution;
    }

    public void setAspectRatio(int ratio) {
        aspectRatio = ratio;
    }

    public void setZoom(int value) {
        zoom = value;
    }

    public void setVideoRenderMode(int mode) {
        renderMode = mode;
    }

    public void setRecordSpeed(int speed) {
        recordSpeed = speed;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        this.listener = listener;
    }

    public void switchCamera(boolean isFront) {
        frontCamera = isFront;
    }

    public void startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView videoView) {
        previewing = true;
        maxDuration = config.maxDuration;
    }

    public void stopCameraPreview() {
        previewing = false;
    }

    /** Starts counting recorded time; onRecordProgress gets the total every 100 ms, and the preview config's maxDuration completes the recording. */
    public int startRecord(String videoPath, String coverPath) {
        this.videoPath = videoPath;
        this.coverPath = coverPath;
        recordedMs = 0;
        resumeRecord();
        // Always 0 here, even with no preview running. The SDK gives a non-zero code when it
        // cannot start.
        return 0;
    }

    public void pauseRecord() {
        handler.removeCallbacks(tick);
    }

    public void resumeRecord() {
        handler.removeCallbacks(tick);
        nextTickAt = SystemClock.uptimeMillis() + 100;
        handler.postAtTime(tick, nextTickAt);
    }

    /** Writes a placeholder video and cover and reports them through onRecordComplete. */
    public void stopRecord() {
        handler.removeCallbacks(tick);
        TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.videoPath = videoPath;
        result.coverPath = coverPath;
        try {
            writePlaceholders();
        } catch (IOException e) {
            result.retCode = -1;
            result.descMsg = e.getMessage();
        }
        handler.post(() -> {
            if (listener != null) listener.onRecordComplete(result);
        });
    }

    private void writePlaceholders() throws IOException {
        create(videoPath).close();
        try (OutputStream out = create(coverPath)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private static OutputStream create(String path) throws IOException {
        File file = new File(path);
        // an empty path (no external storage) has no parent and fails on open
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    public TXUGCPartsManager getPartsManager() {
        return partsManager;
    }

    public void release() {
        handler.removeCallbacks(tick);
        listener = null;
        synchronized (TXUGCRecord.class) {
            instance = null;
        }
    }

    private void tick() {
        recordedMs += 100;
        if (listener != null) listener.onRecordProgress(recordedMs);
        if (maxDuration > 0 && recordedMs >= maxDuration) {
            stopRecord();
            return;
        }
        nextTickAt += 100;
        handler.postAtTime(tick, nextTickAt);
    }
}
