/*
 * Drives a determinate ProgressBar in whole seconds. The constructor sets the bar's maximum to the
 * duration and its progress to the seconds already elapsed. startCountdown then counts down only
 * the remaining time, moving the bar toward the maximum once per second, and reports to the
 * ITimeOverHandler at the end. cancelCountdown needs startCountdown to have run first, because the
 * CountDownTimer is created only there.
 */
package at.lanrotia.mobsig.library.used;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarCountdownTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressBarCountdownTimer.class);
    private final ProgressBar bar;
    private final int duration;
    private final int elapsedSeconds;
    private CountDownTimer countDownTimer;
    private final ITimeOverHandler timeOverCallback;

    public ProgressBarCountdownTimer(ProgressBar bar, int duration, int elapsedSeconds, ITimeOverHandler callback) {
        this.bar = bar;
        this.duration = duration;
        this.elapsedSeconds = elapsedSeconds;
        this.timeOverCallback = callback;

        this.bar.setIndeterminate(false);
        this.bar.setMax(duration);
        this.bar.setProgress(elapsedSeconds);
    }

    public void startCountdown() {
        // Counts down only the remaining time, so duration 300 with 120 elapsed runs a 180000 ms
        // timer.
        int timeLeft = duration - elapsedSeconds;
        countDownTimer = new CountDownTimer(timeLeft * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Turns the time left back into seconds elapsed; with 300 total and 179500 ms
                // left, the division truncates to 179, which gives progress 121.
                int progress = duration - (int) (millisUntilFinished / 1000L);
                bar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                LOGGER.debug("Time over");
                timeOverCallback.timeOver();
            }
        };
        countDownTimer.start();
    }

    public void cancelCountdown() {
        countDownTimer.cancel();
    }
}
