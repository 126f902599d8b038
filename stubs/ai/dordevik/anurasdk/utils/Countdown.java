// Stand-in for the Anura SDK's countdown interface (vendor SDK, not served).
package ai.dordevik.anurasdk.utils;

public interface Countdown {

    interface Listener {
        void onCountdownTick(int secondsLeft);

        void onCountdownEnd();

        void onCountdownCancel();
    }

    void start();

    /** Stops a running countdown and tells the listener it was cancelled. */
    void cancel();

    /** Stops a running countdown without a word to the listener. */
    void stop();
}
