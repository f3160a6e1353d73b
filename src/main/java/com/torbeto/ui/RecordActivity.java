package com.torbeto.ui;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.util.SdUtil;

/**
 * Records video with a live camera preview; a fresh MediaRecorder is built on each resume and
 * released on each pause.
 */
public class RecordActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * 录像机
     */
    private MediaRecorder mediaRecorder;

    /**
     * 显示控件
     */
    private SurfaceView sv_view;

    /**
     * 控制器
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        sv_view = (SurfaceView) findViewById(R.id.recorder_serface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取一个录像机的实例
         mediaRecorder = new MediaRecorder();
        // 把录像机重置到初始状态
        mediaRecorder.reset();
        // 设置音频来源为麦克风
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置视频来源为照相机
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        /**
         * 设置视频的输出格式和编码
         */
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            // Profiles are tried in the order 480P, CIF, 720P; setProfile sets output format,
            // encoders, size and frame rate in one call, so the else branch must set each of them
            // by hand.
            mediaRecorder.setProfile(CamcorderProfile
                    .get(CamcorderProfile.QUALITY_480P));
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
            mediaRecorder.setProfile(CamcorderProfile
                    .get(CamcorderProfile.QUALITY_CIF));
        }else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)){
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
        } else {
            // Fallback when no listed profile exists: 720x480 MPEG-4 with H.264 video at 15 frames
            // per second.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);// 设置输出格式
            mediaRecorder.setVideoSize(720,480);//设置视频宽高
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mediaRecorder.setVideoFrameRate(15);// 帧率
        }
        // Only tags the file with a 90 degree rotation for playback; the recorded frames
        // themselves are not rotated.
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setOutputFile(SdUtil.getVideoPath());

        // 获取到serface的控制器
        surfaceHolder = sv_view.getHolder();
        // Recording starts in surfaceCreated, since setPreviewDisplay needs a surface that exists
        // only after the holder reports it. A surface that outlived the pause is not reported
        // again, so recording starts here then.
        surfaceHolder.addCallback(this);
        if (surfaceHolder.getSurface().isValid()) {
            surfaceCreated(surfaceHolder);
        }
    }

    //当surefaceView创建时
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //设置相机显示在 sufaceView
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        //-------------监听录制错误信息
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr,
                                int what, int extra) {
                // The recorder is released and the field cleared, so onPause has nothing left to stop.
                stopAndReleaseRecorder();
                Toast.makeText(RecordActivity.this, "录制出错", Toast.LENGTH_LONG).show();
            }
        });
        // Any failure in prepare or start is only printed; the activity stays open with no
        // recording and no message.
        try {
            mediaRecorder.prepare();// 准备
            mediaRecorder.start();// 开始录制
            Toast.makeText(this,"开始录像",Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        //停止录制
        // The recorder is gone after a recording error, and stop throws when recording never
        // started; release runs either way.
        if (mediaRecorder != null)
            stopAndReleaseRecorder();
    }

    /** Stops the recorder (stop may throw when it is in the error state or never started), then releases it. */
    private void stopAndReleaseRecorder() {
        try {
            mediaRecorder.stop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }
}
