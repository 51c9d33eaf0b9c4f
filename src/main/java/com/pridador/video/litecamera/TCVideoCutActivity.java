/*
 * Hosts a video-cut screen that reads the video path, uri path and duration from the launching
 * intent and writes a start and end range into the shared VideoCutConfig singleton. After a 50 ms
 * timer it hands the chosen source to CutStartConsumer on the main thread. Playback and the cut
 * listener follow the lifecycle: attached and started on resume, stopped and detached on pause,
 * released on destroy.
 */
package com.pridador.video.litecamera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.cylara.app.R;
import com.pridador.delegatelib.BaseActivity;

import app.video.edit.cut.VideoCutConfig;
import app.video.edit.cut.OnCutListener;
import app.video.edit.cut.CutStartConsumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TCVideoCutActivity extends BaseActivity {
  public UGCKitVideoCut videoCutter;

  public Thread thread = null;
  public String videoPath;
  public String videoUriPath;
  public long duration;

  @Override
  public int getStatusBarColor() {
    return ContextCompat.getColor(this, R.color.color_black);
  }

  @Override
  public void onBackPressed() {
    // super is not called, so back does not close the screen; the cutter's dialog is shown
    // instead.
    videoCutter.showHandleDialog();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ugcedit_activity_video_cut);

    videoCutter = findViewById(R.id.video_cutter_layout);
    videoCutter.showLoadingDialog();

    final Intent intent = getIntent();
    intent.getIntExtra("resolution", 3);
    intent.getIntExtra("record_config_bite_rate", 0);
    videoPath = intent.getStringExtra("key_video_editer_path");
    videoUriPath = intent.getStringExtra("key_video_editer_uri_path");
    duration = intent.getLongExtra("duration", 0L);

    // Videos of 16 s or longer are limited to a 15 s cut range
    long maxDuration = duration;
    // For example, 20000 ms gives a range of 15000 ms, 15000 ms keeps 15000, and a missing extra
    // gives 0.
    if (duration >= 16000L) {
      maxDuration = 15000L;
    }

    // The singleton is shared, so each create overwrites any range left from an earlier cut.
    VideoCutConfig cutConfig = VideoCutConfig.getInstance();
    cutConfig.startTime = 0L;
    cutConfig.endTime = maxDuration;
    cutConfig.duration = maxDuration;
    // From Android 10 on the video is opened through its content uri
    String source = videoPath;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      source = videoUriPath;
    }
    videoCutter.setHandleListener(
        () -> {
          finish();
        });
    // The timer emits once on the io scheduler, and the consumer receives it on the main thread.
    Observable.timer(50, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CutStartConsumer(TCVideoCutActivity.this, source));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    videoCutter.release();
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    videoCutter.stopPlay();
    // Detaching the listener stops cut callbacks while paused; onResume attaches it again.
    videoCutter.setOnCutListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    videoCutter.setOnCutListener(cutListener);
    videoCutter.startPlay();
    videoCutter.reloadThumbnail();
  }

  public OnCutListener cutListener =
      new OnCutListener() {

      };
}
