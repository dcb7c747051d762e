package at.lanrotia.mobsig.library;

/**
 * Resultlistener to receive a server response from PushActivityTask.
 * 
 */
public interface PushActivityTaskListener {
	/**
	 * Handles a server response.
	 * 
	 * @param resultCode
	 *            the result code.
	 */
	void pushActivityFinished(int resultCode);
}
