/*
 * Screen that turns push notifications on or off. It first checks that the library is activated
 * and that the "enablePush" extra (the same key as Parameter.ENABLE_PUSH) is present. It then
 * shows the waiting layout and runs an EnablePushTask with this activity as listener. The task's
 * pushEnabled callback turns the outcome into OK or GENERAL_ERROR through handleError.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;
import android.widget.TextView;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EnablePushTask;
import at.lanrotia.mobsig.library.task.EnablePushTaskListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the push enabling request and displays routine upon success.
 * 
 */
public final class PushActivity extends BaseOegvActivity implements EnablePushTaskListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(PushActivity.class);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LOGGER.debug("onCreate");
		super.onCreate(savedInstanceState);

		if (!PreferenceData.isActivated(this)) {
			handleError(ResultCode.NOT_REGISTERED);
		} else if (!getIntent().hasExtra("enablePush")) {
			// Abort as parameter is missing
			handleError(ResultCode.MISSING_PARAMETER);
		} else {
			// hasExtra was checked just above, so the default of true only applies when the extra
			// exists but is not stored as a boolean.
			final boolean enablePush = getIntent().getBooleanExtra("enablePush", true);

			// Configure UI
			setContentView(R.layout.fragment_oegv_waiting);
			setTitle(R.string.waiting_head);

			final TextView loadingText = (TextView) findViewById(R.id.waiting_text);
			// The waiting text is set only if the layout contains that view id; otherwise the
			// screen shows without the update message.
			if (loadingText != null) {
				loadingText.setText(R.string.waiting_update_settings);
			}

			// Enable or disable push:
			new EnablePushTask(this, this, enablePush).execute();
		}
	}

	/**
	 * Callback from EnablePushTask: true is reported as ResultCode.OK and false as GENERAL_ERROR,
	 * so no other result code can come from this path.
	 */
	@Override
	public void pushEnabled(final boolean enabled) {
		if (enabled) {
			handleError(ResultCode.OK);
		} else {
			handleError(ResultCode.GENERAL_ERROR);
		}

	}
}
