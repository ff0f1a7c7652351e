// Part of the RongCloud IMKit/IMLib replacement: the text bubble the built-in providers draw in.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Message;

final class Bubbles {

    static TextView text(Context context) {
        TextView text = new TextView(context);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.BLACK);
        text.setTextSize(16);
        return text;
    }

    /** Sent messages bubble from the right, received ones from the left. */
    static void place(View view, UIMessage message) {
        view.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
    }
}
