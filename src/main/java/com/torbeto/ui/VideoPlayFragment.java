/*
 * Shows the "url" argument in a VideoView, with this fragment as its prepared, error and click
 * listener. Once the player is prepared, it hides the progress bar, turns the hosting
 * SingleFragmentActivity black, switches to landscape for wide videos and enters immersive full
 * screen. setFullScreen keeps reapplying full screen every three seconds. onConfigurationChanged
 * passes only changes other than portrait or landscape to the superclass.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torbeto.R;
import com.torbeto.util.CommonHelper;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

/**
 * Plays the "url" argument in a VideoView. If that fails, at setup or later while playing, it hands
 * the URL to an external player and closes its own activity.
 */
public class VideoPlayFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    /**
     * Kept so setFullScreen can leave the system bars alone while the playback controls are
     * showing; it stays null if setup throws before it is created.
     */
    private MediaController mc;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_play, container, false);
        VideoView vv = (VideoView) rootView.findViewById(R.id.myvideoview);
        vv.setOnPreparedListener(this);
        vv.setOnErrorListener(this);
        vv.setOnClickListener(this);
        try {
            vv.setVideoPath(getArguments().getString("url"));
            mc = new MediaController(rootView.getContext());
            vv.setMediaController(mc);
            vv.start();
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
            // Called with a null player; onError never reads its MediaPlayer argument, so the
            // fallback runs the same way as for a real playback error.
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        return rootView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        getView().findViewById(R.id.video_progressbar).setVisibility(View.GONE);
        getView().findViewById(R.id.myvideoview).setBackgroundColor(Color.TRANSPARENT);
        Activity a = getActivity();
        if (a instanceof SingleFragmentActivity) {
            ((SingleFragmentActivity) a).setThemeBackground(Color.BLACK, Color.BLACK, true);
        }

        // Only a video strictly wider than tall forces landscape; square or tall videos keep the
        // current orientation.
        if (mp.getVideoWidth() > mp.getVideoHeight()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setFullScreen();
    }

    /**
     * The external-player fallback, for a setup that throws and for playback errors, which arrive
     * after setup.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The activity is finished first, then the external viewer is launched from it.
        getActivity().finish();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("url")));
            // Replaces the data set by the constructor with the same URI plus the MIME type
            // "video/m3u8", so the chooser offers apps that handle that type.
            intent.setDataAndType(Uri.parse(getArguments().getString("url")), "video/m3u8");
            getActivity().startActivity(intent);
        } catch (Throwable tt) {
            MiStatInterface.recordException(tt);
            CommonHelper.showMessageBox(getContext(), "您没有安装可以播放本视频的视频播放器，请到应用市场中安装一个哦。");
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and no completion callback follows.
        return true;
    }

    @Override
    public void onClick(View view) {

    }

    private void setFullScreen() {
        try {
            // re-apply the immersive flags periodically
            this.getView().postDelayed(new Runnable() {
                public void run() {
                    setFullScreen();
                }
            }, 3000);
            // Skipped while the controls are visible, so the bars are not hidden under them.
            if (mc == null || !mc.isShowing()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE &&
                newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            super.onConfigurationChanged(newConfig);
        }
    }
}
