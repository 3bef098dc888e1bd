/*
 * Popup window with a switch that blocks dismissal. A caller that turns the switch off must turn
 * it back on before it can close the window.
 */
package com.torrora.and;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow that ignores dismiss() until setAllowDismiss(true).
 */
public class CustomPopupWindow extends PopupWindow {

    /**
     * Starts true, so the window acts as a normal PopupWindow until setAllowDismiss(false). After
     * that, outside touches and back presses that go through dismiss() are ignored as well.
     */
    private boolean allowDismiss = true;

    public CustomPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public void setAllowDismiss(boolean allowDismiss) {
        this.allowDismiss = allowDismiss;
    }

    @Override
    public void dismiss() {
        if (allowDismiss) {
            super.dismiss();
        }
    }
}
