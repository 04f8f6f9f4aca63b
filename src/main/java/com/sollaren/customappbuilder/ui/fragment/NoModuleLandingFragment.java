/*
 * Inflates a landing layout with a gradient background and two buttons, which pass the About and
 * Logout actions to the host activity. The host is captured as a MainActivityInterface in
 * onAttach. The fragment lifecycle runs onAttach before onCreateView, so the interface is set
 * before either button can be clicked.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

/**
 * Shown instead of the module menu when the user has no modules. It offers About and Logout.
 * The host activity must implement MainActivityInterface.
 */
public class NoModuleLandingFragment extends BaseFragment {
    private MainActivityInterface fragmentInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the cast throws ClassCastException here,
        // at attach time, rather than on the first click.
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_module_landing, container, false);

        // getActivity is non-null here, because the fragment is attached before onCreateView.
        view.findViewById(R.id.landing_fragment_layout).setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));

        view.findViewById(R.id.landing_button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.displayAbout();
            }
        });

        view.findViewById(R.id.landing_button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.logout();
            }
        });

        return view;
    }
}
