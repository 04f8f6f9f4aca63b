package com.sollaren.customappbuilder.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the full-screen capture activities (audio, image edit, scanner, signature). Reports
 * resume and pause to AppVisibilityMonitor, which asks these ISaveWork screens before saving work.
 */
public class BaseFragmentActivity extends FragmentActivity {
    protected static final Logger Log = LoggerFactory.getLogger(BaseFragmentActivity.class);

    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppVisibilityMonitor.getInstance().onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVisibilityMonitor.getInstance().onActivityResume(this);
    }
}
