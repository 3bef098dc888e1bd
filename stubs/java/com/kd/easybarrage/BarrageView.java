// Stand-in for the EasyBarrage library's BarrageView (not in any registry): floats each text right to left across itself.
package com.kd.easybarrage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

public class BarrageView extends FrameLayout {
    private final Random random = new Random();

    public BarrageView(Context context) {
        this(context, null);
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addBarrage(final Barrage barrage) {
        // posted so the view's size is known
        post(new Runnable() {
            @Override
            public void run() {
                show(barrage);
            }
        });
    }

    private void show(Barrage barrage) {
        final TextView tv = new TextView(getContext());
        tv.setText(barrage.getContent());
        tv.setTextColor(Color.WHITE);
        tv.setSingleLine();
        tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = random.nextInt(Math.max(1, getHeight() - tv.getMeasuredHeight()));
        addView(tv, lp);
        tv.setTranslationX(getWidth());
        tv.animate().translationX(-tv.getMeasuredWidth()).setDuration(6000).setStartDelay(random.nextInt(4000))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(tv);
                    }
                }).start();
    }
}
