/*
 * Wraps an ad view supplied by the caller in a full-width dialog fragment that cannot be
 * cancelled. The factory stores the view, onCreateView moves it into the dialog's frame, onResume
 * sizes the window and blocks cancelling, and onDismiss passes the event on to the optional
 * listener the caller set.
 */
package com.quavolin.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pstudio.popstar.R;

public class CustomDialog extends DialogFragment {


    /**
     * Set only by the factory; it is null after recreation, and onCreate handles that by
     * dismissing.
     */
    private View mAdView;
    private DismissListener mOnDismissListener;


    public static CustomDialog newInstance(View adView) {
        CustomDialog customDialog = new CustomDialog();
        // Held in a field, not in arguments, so it applies only to this instance and is not
        // restored with a recreated dialog.
        customDialog.mAdView = adView;
        return customDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        // Recreated after rotation or process restore: the ad view and the dismiss listener were
        // not kept, so the dialog closes rather than show empty.
        if (mAdView == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog, container, false);
        FrameLayout frameLayout = view.findViewById(R.id.ad_container);
        if(mAdView != null) {
            // A view can have only one parent, and addView throws if it already has one, so the ad
            // view is first detached from any earlier container.
            if(mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            // Clears the frame so the ad view is its only child.
            frameLayout.removeAllViews();
            frameLayout.addView(mAdView);
        }
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and runs after the fragment's own dismiss handling.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Width fills the screen and height wraps the ad content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Back presses and outside touches no longer close the dialog, so it ends only when
        // dismissed explicitly.
        setCancelable(false);
    }

    public void setOnDismissListener(DismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public interface DismissListener {
        void onDismiss(DialogInterface dialogInterface);
    }
}
