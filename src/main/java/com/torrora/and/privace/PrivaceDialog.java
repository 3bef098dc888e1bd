/*
 * Builds an untitled dialog with a transparent window whose whole content is a
 * PrivaceDialogLayout, and wires the layout's two buttons to DialogInterface listeners. The
 * Builder collects a title, button texts and listeners. create() applies only the values that were
 * set, so unset ones keep the layout's own defaults. The left button reports BUTTON_NEGATIVE. The
 * right button reports BUTTON_POSITIVE, except while the layout's webView is visible, when it
 * calls reLoad instead. Nothing here dismisses the dialog, so a listener that wants it closed must
 * do that itself.
 */
package com.torrora.and.privace;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * Privacy consent dialog whose content is a PrivaceDialogLayout. The context must be an Activity
 * (the layout casts it).
 */
public class PrivaceDialog extends Dialog {

    public PrivaceDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder for chaining, and calling a setter again replaces the
     * earlier value.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Title and button texts are read only here. The click handlers read the listener fields
         * when clicked, so a listener set on the builder after create() still takes effect.
         */
        public PrivaceDialog create() {
            final PrivaceDialog dialog = new PrivaceDialog(context);
            // This must run before setContentView below, which Android requires for window
            // features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout draws its own rounded background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final PrivaceDialogLayout layout = new PrivaceDialogLayout(context);
            if (title != null) {
                layout.setTitle(title);
            }
            if (negativeText != null) {
                layout.setLeftButton(negativeText);
            }
            if (positiveText != null) {
                layout.setRightButton(positiveText);
            }
            // With no negative listener a click does nothing, and the dialog stays open.
            layout.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            layout.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a policy page is shown the right button is "back"
                    if (layout.webView.getVisibility() == View.VISIBLE) {
                        layout.reLoad();
                    } else if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            // The layout supplies its own LayoutParams for sizing the content.
            dialog.setContentView(layout, layout.getMyLayoutParams());
            return dialog;
        }
    }
}
