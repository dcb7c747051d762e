package at.lanrotia.tanapp.used;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.used.ITimeOverHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a timer, able to display the remaining time on a progress bar.
 */
public class ProgressBarCountdownTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressBarCountdownTimer.class);

    private final ProgressBar bar;
    private final int duration; // in seconds
    private final ITimeOverHandler timeOverCallback;

    private CountDownTimer countDownTimer;
    private final int elapsedSeconds;

    /**
     * Create a new countdown timer which updates the progress bar every second.
     *
     * @param bar             the Android progress bar used to display the countdown
     * @param duration        the duration in seconds
     * @param elapsed         the seconds already elapsed
     * @param timeOverHandler a callback to be executed when the timeout is reached
     */
    public ProgressBarCountdownTimer(ProgressBar bar, int duration, int elapsed, ITimeOverHandler timeOverHandler) {
        this.bar = bar;
        this.duration = duration;

        this.elapsedSeconds = elapsed;
        this.timeOverCallback = timeOverHandler;

        bar.setIndeterminate(false);
        bar.setMax(duration);
        bar.setProgress(elapsed);
    }

    /**
     * Start the countdown timer.
     */
    public void startCountdown() {
        // Only the remaining time is counted. For example, duration 60 with 15 elapsed gives 45000
        // ms. If elapsed is at least duration, the value is zero or negative and finish follows at
        // once.
        long countdownDuration = (duration - elapsedSeconds) * 1000L; // in ms
        long interval = 1000; // in ms

        this.countDownTimer = new CountDownTimer(countdownDuration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                // Progress counts up as time passes. With 60 s total and 44999 ms left,
                // secondsLeft is 44 and progress is 16.
                int progressValue = ProgressBarCountdownTimer.this.duration - secondsLeft;
                bar.setProgress(progressValue);
            }

            @Override
            public void onFinish() {
                LOGGER.debug("Time over");
                timeOverCallback.timeOver();
            }
        }.start();
    }

    public void cancelCountdown() {
        // Throws if startCountdown was never called, because countDownTimer is still null.
        this.countDownTimer.cancel();
    }
}
