package com.sollaren.customappbuilder.ui.fragment;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.utilities.Utilities;

/**
 * Runs longPressed after a one-second hold inside a 40 dp square at the layout's bottom-right
 * corner. Lifting or cancelling anywhere removes the pending run.
 */
class LongPressTouchListener implements View.OnTouchListener {
    final LoginFragment loginFragment;
    final ViewGroup layout;
    final Handler handler;
    final Runnable longPressed;

    LongPressTouchListener(LoginFragment loginFragment, ViewGroup layout, Handler handler, Runnable longPressed) {
        this.loginFragment = loginFragment;
        this.layout = layout;
        this.handler = handler;
        this.longPressed = longPressed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Converted on every touch so the corner size follows screen density.
        int i = Utilities.convertDpToPixels(40, loginFragment.getActivity());

        int bottom = layout.getBottom() - i;
        int right = layout.getRight() - i;

        // A press that started in the corner may end outside it, so drop any pending run on release.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPressed);
        }

        // Only touches in the bottom-right corner trigger the long press
        if (event.getX() > right && event.getY() > bottom) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(longPressed, 1000);
                    break;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressed);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressed);
                    break;
            }
        }
        // Every touch is consumed, including those outside the corner.
        return true;
    }
}
