// Stand-in for the Anura SDK's countdown (vendor SDK, not served): ticks each second on the main looper,
// from the given number of seconds down to 1, then ends.
package ai.dordevik.anurasdk.utils;

import android.os.Handler;
import android.os.Looper;

public class DefaultCountdown implements Countdown {
    private final int seconds;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft == 0) {
                running = false;
                listener.onCountdownEnd();
                return;
            }
            listener.onCountdownTick(secondsLeft--);
            handler.postDelayed(this, 1000);
        }
    };

    public DefaultCountdown(int seconds, Listener listener) {
        this.seconds = seconds;
        this.listener = listener;
    }

    /** Does nothing while already running. */
    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        secondsLeft = seconds;
        handler.post(tick);
    }

    @Override
    public void cancel() {
        if (running) {
            stop();
            listener.onCountdownCancel();
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
