/*
 * Shows TanInfo entries, each row with its identification URL, reference value, document count and
 * a progress bar counting down the TAN's remaining validity. getView recycles rows through a
 * ViewHolder. Whenever a row is new or now shows a different TanInfo, bindTimer cancels the row's
 * old countdown and starts a new one through initTimer. Every started timer is also kept in a list
 * so cancelAllTimer can stop all of them at once.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class TanInfoArrayAdapter extends ArrayAdapter<TanInfo> {

    private Context context;
    private Activity activity;
    /**
     * Holds the countdowns started by initTimer; bindTimer removes each one it replaces, so
     * cancelAllTimer reaches every running row timer.
     */
    private List<ProgressBarCountdownTimer> countdownTimer = new ArrayList<>();
    private ITimeOverHandler iTimeOverHandler;

    public TanInfoArrayAdapter(Context context, int resource, List<TanInfo> tans, ITimeOverHandler iTimeOverHandler, Activity activity) {
        super(context, resource, tans);
        this.iTimeOverHandler = iTimeOverHandler;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TanInfo info = getItem(position);
        ViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (ThemeUtil.isOegv(context)) {
                convertView = inflater.inflate(R.layout.list_oegv_item_tan, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.list_lanrotia_item_tan, parent, false);
            }
            viewHolder = new ViewHolder();

            viewHolder.identificationUrl = convertView.findViewById(R.id.tan_list_item_url);
            viewHolder.referenceValue = convertView.findViewById(R.id.tan_list_item_reference_value);
            viewHolder.numberOfDocuments = convertView.findViewById(R.id.tan_list_item_number_of_documents);
            viewHolder.progress = convertView.findViewById(R.id.tan_list_item_progress);
            viewHolder.info = info;
            bindTimer(viewHolder, info);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // This is a reference comparison: a recycled row keeps its running countdown only
            // while it shows the very same TanInfo object, otherwise the timer is rebuilt for the
            // new entry.
            if (viewHolder.info != info) {
                bindTimer(viewHolder, info);
            }
            viewHolder.info = info;
        }

        viewHolder.identificationUrl.setText(info.getIdentificationURL());
        viewHolder.referenceValue.setText(info.getReferenceValue());

        String numberOfDocuments;

        // Exactly one gives "1 Dokument", and any other count, including 0, uses the plural form,
        // such as "3 Dokumente".
        if (info.getNumberOfDocuments() == 1) {
            numberOfDocuments = "1 Dokument";
        } else {
            numberOfDocuments = info.getNumberOfDocuments() + " Dokumente";
        }
        viewHolder.numberOfDocuments.setText(numberOfDocuments);

        return convertView;
    }

    private void bindTimer(ViewHolder viewHolder, TanInfo info) {
        // timer is null for a new holder or after an expired TAN, so there is then nothing to
        // cancel or remove.
        if (viewHolder.timer != null) {
            viewHolder.timer.cancelCountdown();
            countdownTimer.remove(viewHolder.timer);
        }
        viewHolder.timer = initTimer(viewHolder.progress, info);
    }

    /** Returns the started countdown, or null for an expired TAN. */
    private ProgressBarCountdownTimer initTimer(ProgressBar pb, TanInfo info) {
        int seconds = DateUtil.getValidityInSeconds(info.getValidTo());
        if (seconds > 0) {
            // The bar always spans 300 seconds. With 120 seconds of validity left, elapsed is 180,
            // so the bar starts at 180 of 300 and fills over the remaining 120 seconds.
            ProgressBarCountdownTimer countdown = new ProgressBarCountdownTimer(pb, 300, 300 - seconds, iTimeOverHandler);
            countdown.startCountdown();
            countdownTimer.add(countdown);
            return countdown;
        } else {
            // With no validity left, every running countdown is stopped before the error goes to
            // the activity, which must be a BaseAppCompatActivity for this cast to succeed.
            cancelAllTimer();
            ((BaseAppCompatActivity) activity).handleError(ResultCode.GENERAL_ERROR);
            return null;
        }
    }

    public void cancelAllTimer() {
        for (ProgressBarCountdownTimer timer : countdownTimer) {
            if (timer != null) {
                timer.cancelCountdown();
            }
        }
    }

    private static class ViewHolder {

        TanInfo info;
        TextView identificationUrl;
        TextView referenceValue;
        TextView numberOfDocuments;
        ProgressBar progress;
        ProgressBarCountdownTimer timer;
    }
}
