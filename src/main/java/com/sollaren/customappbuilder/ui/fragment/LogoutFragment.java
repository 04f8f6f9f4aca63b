package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.federal.R;

/**
 * Shown by MainActivity while LogoutJob waits for pending uploads and signs out. The LOGGED_OUT
 * broadcast then brings the login screen back.
 */
public class LogoutFragment extends BaseFragment {

    public static LogoutFragment newInstance() {
        return new LogoutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logout, container, false);
    }
}
