package com.torrora.and;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password box that reports every edit, and the whole password once it reaches the length of its
 * LengthFilter.
 */
public class PassWordEditText extends EditText {

    private PasswordFullListener listener;

    public PassWordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPasswordFullListener(PasswordFullListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the EditText constructor, before the listener field exists
        if (listener == null) {
            return;
        }
        String password = text.toString();
        listener.passwordChanged(password);
        int max = 6;
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                max = ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        if (password.length() >= max) {
            listener.passwordFull(password);
        }
    }

    public interface PasswordFullListener {
        void passwordChanged(String password);

        void passwordFull(String password);
    }
}
