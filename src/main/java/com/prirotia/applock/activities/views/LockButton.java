/*
 * A Button whose every constructor, after the matching superclass constructor runs, replaces the
 * background with the ripple drawable resource. The look is therefore the same whether the view is
 * built in code or inflated from a layout.
 */
package com.prirotia.applock.activities.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.prirotia.applock.R;

public class LockButton extends Button {

    public LockButton(Context context) {
        super(context);
        setRippleBackground();
    }

    public LockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRippleBackground();
    }

    public LockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRippleBackground();
    }

    /**
     * The four-argument View constructor exists only from Lollipop on, so this constructor can be
     * used only on those API levels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setRippleBackground();
    }

    private void setRippleBackground() {
        setBackgroundResource(R.drawable.button_ripple);
    }
}
