package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * The callback function the getEidStatusTask calls when it finished
 */
public interface GetEidRegStatusTaskListener {

	/**
	 * @param statusCode the eID registration status, -1 on failure
	 * @param validUntil end of validity, or null if unknown
	 */
	public abstract void eidRegStatusReceived(int statusCode, Date validUntil);
}
