package at.lanrotia.mobsig.library.task;

/**
 * True only when the server returned OK.
 */
public interface EnablePushTaskListener
{
	void pushEnabled(boolean b);
}
