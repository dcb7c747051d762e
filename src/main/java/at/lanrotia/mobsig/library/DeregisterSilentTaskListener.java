package at.lanrotia.mobsig.library;

/**
 * Callback invoked when the silent de-registration has finished
 */
public interface DeregisterSilentTaskListener {
	/**
	 * Called once, after the stored preferences have been cleared.
	 */
	public abstract void deregisterSilentFinished();
}
