/*
 * Fragment base with tab selection hooks that do nothing unless overridden.
 */
package com.torbeto.ui;

import android.support.v4.app.Fragment;

public class TabFragment extends Fragment {

    public void onTabSelected() {

    }

    public void onTabUnselected() {

    }

}
