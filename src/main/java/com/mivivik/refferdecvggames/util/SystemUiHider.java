package com.mivivik.refferdecvggames.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI of an activity's window through its anchor view. The flags passed to
 * getInstance say what is hidden: bit 2 the navigation bar, bit 4 the status bar. The listener is told of
 * every change of visibility, whether this class made it or the system did.
 */
public class SystemUiHider {
    private static final int FLAG_HIDE_NAVIGATION = 0x2;
    private static final int FLAG_FULLSCREEN = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View mAnchorView;
    private int mShowFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    private int mHideFlags = 0;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if ((flags & FLAG_FULLSCREEN) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }

    /** Lays the content out behind the bars, so that it stays in place when they hide, and follows the system's changes. */
    public void setup() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setVisible((visibility & mHideFlags) == 0);
            }
        });
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mShowFlags | mHideFlags);
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        setVisible(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    private void setVisible(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;
            if (mListener != null) {
                mListener.onVisibilityChange(visible);
            }
        }
    }
}
