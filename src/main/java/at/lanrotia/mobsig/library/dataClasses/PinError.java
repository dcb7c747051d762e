/*
 * Holds a PIN lockout state: the seconds locked and the tries remaining, parsed as longs from
 * text.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class PinError {
    private long secondsLocked;
    private long remainingTries;

    public PinError(String secondsLocked, String remainingTries) {
        // Long.parseLong throws NumberFormatException for null, empty or non-numeric text. For
        // example, "30" becomes 30.
        this.secondsLocked = Long.parseLong(secondsLocked);
        this.remainingTries = Long.parseLong(remainingTries);

    }

    public long getRemainingTries() {
        return remainingTries;
    }

    public long getSecondsLocked() {
        return secondsLocked;
    }


}
