/*
 * Shows one image, loaded from a URL, as the whole fragment view, and opens a second URL in a web
 * view activity when the image is tapped. Build it with newInstance, because onCreateView and
 * onClick both read "image_url" and "image_link" from the arguments bundle.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;

public class ImageFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container must be non-null, since its context is used to build the view.
        ImageView ret = new ImageView(container.getContext());
        APICaller.getImageToView(getArguments().getString("image_url"), ret, false);
        ret.setOnClickListener(this);
        return ret;
    }

    public static ImageFragment newInstance(String image_url, String image_link) {
        ImageFragment ret = new ImageFragment();
        Bundle b = new Bundle();
        b.putString("image_url", image_url);
        b.putString("image_link", image_link);
        ret.setArguments(b);
        return ret;
    }

    @Override
    public void onClick(View v) {
        // The link is read from the arguments at click time, not cached when the view is created.
        CommonHelper.openWebViewActivity(v.getContext(), getArguments().getString("image_link"));
    }
}
