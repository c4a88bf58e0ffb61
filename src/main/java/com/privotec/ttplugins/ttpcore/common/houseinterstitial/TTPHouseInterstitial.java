/*
 * Builds a new full-screen dialog on each show call, with the picture filling it and a close
 * button above it in the top end corner. The dialog's show, click and dismiss events reach the
 * listener as onShown, onClicked and onClosed.
 */
package com.privotec.ttplugins.ttpcore.common.houseinterstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

// The house ad: a full-screen dialog over the game's Activity with the ad's picture and a close button.
public class TTPHouseInterstitial {
    private static final String TAG = TTPHouseInterstitial.class.getSimpleName();

    private final Activity mActivity;
    private final TTPHouseInterstitialListener mListener;

    /**
     * Package-private, so instances are created only from inside this package.
     */
    TTPHouseInterstitial(Activity activity, TTPHouseInterstitialListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void show() {
        Log.d(TAG, "show");
        Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // the ad's picture: a placeholder, one blue oval on the dialog's black background
        GradientDrawable picture = new GradientDrawable();
        picture.setShape(GradientDrawable.OVAL);
        picture.setColor(Color.rgb(33, 150, 243));
        ImageView adView = new ImageView(mActivity);
        adView.setImageDrawable(picture);
        // FIT_XY stretches the drawable over the whole view, which fills the dialog.
        adView.setScaleType(ImageView.ScaleType.FIT_XY);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only reports to the listener; the dialog stays open.
                mListener.onClicked();
            }
        });

        Button closeButton = new Button(mActivity);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        FrameLayout layout = new FrameLayout(mActivity);
        layout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the picture, so FrameLayout draws it on top and it gets taps in its own area
        // first.
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);

        // The listeners are set before show, so onShown cannot be missed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                mListener.onShown();
            }
        });
        // Fires on any dismissal, by the close button or a back-key cancel, so onClosed reports
        // every way out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mListener.onClosed();
            }
        });
        // Each call creates a separate dialog: two calls stack two dialogs and later give two
        // onClosed callbacks.
        dialog.show();
    }
}
