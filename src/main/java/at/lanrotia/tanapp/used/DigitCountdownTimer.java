/*
 * Counts down whole seconds, writing a German remaining-time message to a TextView on each
 * one-second tick and calling the ITimeOverHandler at the end. startCountdown creates the Android
 * timer; cancelCountdown must follow it, as countDownTimer is null before.
 */
package at.lanrotia.tanapp.used;

import android.os.CountDownTimer;
import android.widget.TextView;

import at.lanrotia.mobsig.library.used.ITimeOverHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitCountdownTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigitCountdownTimer.class);

    private final ITimeOverHandler timeOverCallback;
    private CountDownTimer countDownTimer;
    private TextView tv;
    /**
     * Holds the starting length, then is overwritten on every tick, so getSecondsRemaining returns
     * the last value shown.
     */
    private long secondsRemaining;

    public DigitCountdownTimer(TextView tv, long secondsRemaining, ITimeOverHandler timeOverCallback) {
        this.secondsRemaining = secondsRemaining;
        this.timeOverCallback = timeOverCallback;
        this.tv = tv;
    }

    public void startCountdown() {

        this.countDownTimer = new CountDownTimer(secondsRemaining * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Division rounds down, so 4999 ms left becomes 4.
                secondsRemaining = (int) (millisUntilFinished / 1000);
                String text = "Noch " + secondsRemaining + " Sekunden bis zum nächsten Versuch verbleibend";
                tv.setText(text);
            }

            @Override
            public void onFinish() {
                LOGGER.debug("Time over");
                timeOverCallback.timeOver();
            }
        }.start();
    }

    public void cancelCountdown() {
        this.countDownTimer.cancel();
    }

    public long getSecondsRemaining() {
        return secondsRemaining;
    }
}
