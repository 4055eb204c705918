/*
 * Shows a short message with one action button by adding an inflated bar to the activity's content
 * frame. The alert flag only chooses the background color. Each call to show adds another bar, so
 * bars shown earlier are not replaced.
 */
package com.soltaza.Other;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltaza.R;

/**
 * A bar at the bottom of the activity's content with a message and one button.
 */
public class MessageBar {
    private final Activity activity;
    /**
     * True gives the red alert background, false the dark gray one.
     */
    private final boolean alert;

    public interface OnMessageClickListener {
        public void onMessageClick();
    }

    public MessageBar(Activity activity, boolean alert) {
        this.activity = activity;
        this.alert = alert;
    }

    /**
     * A tap on the button hides the bar, then calls the listener when there is one. An icon of -1
     * means none.
     */
    public void show(String message, String button, int icon, final OnMessageClickListener listener) {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated against content so it gets that parent's layout params, but not attached yet.
        // It is added last below, so it is drawn above what is already there.
        final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
        bar.setBackgroundColor(alert ? Color.parseColor("#B00020") : Color.parseColor("#323232"));
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        TextView mButton = (TextView) bar.findViewById(R.id.mbButton);
        mButton.setText(button);
        if (icon != -1) mButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is removed before the listener runs, so the listener already sees it
                // gone.
                content.removeView(bar);
                if (listener != null) listener.onMessageClick();
            }
        });
        content.addView(bar);
    }
}
