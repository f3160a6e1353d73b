/*
 * Inflates the user homepage layout into the container without attaching it, stores the result in
 * rootView and returns it as the fragment's content; no listeners or data are set up.
 */
package com.torbeto.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbeto.R;

public class UserHomepageFragment extends Fragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_user_homepage, container, false);
        return rootView;
    }
}
