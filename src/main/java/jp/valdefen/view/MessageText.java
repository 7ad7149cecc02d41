/*
 * A text view that appears on show and hides itself three seconds later. Each show cancels any
 * pending timer before starting a new one, so repeated calls restart the countdown rather than
 * hiding early.
 */
package jp.valdefen.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 一時的に表示されるメッセージのView。
 * 3秒後に自身を消す。
 */
public class MessageText extends TextView {
    private Timer timer;
    /**
     * Created on the constructing thread so that the timer task, which runs on the Timer's own
     * thread, can post the view change back to it.
     */
    private Handler handler = new Handler();

    public MessageText(Context context) {
        super(context);
    }

    public MessageText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show() {
        if (timer != null) {
            timer.cancel();
        }
        setVisibility(View.VISIBLE);
        timer = new Timer();
        // ３秒で見えないようにする
        timer.schedule(new ButtonInvisibleTask(), 3000);
    }

    private class ButtonInvisibleTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    setVisibility(View.GONE);
                }
            });
        }
    }
}
