package at.lanrotia.tanapp.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.tanapp.R;

import java.util.List;

/**
 * AppTokenArrayAdapter which creates list views based on the AppTokenInfo array
 * provided by the mobsig library.
 */
public class AppTokenArrayAdapter extends ArrayAdapter<AppTokenInfo> {

    /**
     * Constructor
     */
    public AppTokenArrayAdapter(final Context context, final int resource, final List<AppTokenInfo> objects) {
        super(context, resource, objects);
    }

    /**
     * Structure the AppTokenInfo array input parameter into list views.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // ListView recycles rows: convertView is null only for a new row, otherwise it carries the
        // holder stored in its tag.
        final AppTokenInfo info = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.apptoken_list_item, parent, false);

            holder.friendlyName = view.findViewById(R.id.apptoken_list_item_friendly_name);
            holder.appToken     = view.findViewById(R.id.apptoken_list_item_apptoken);
            holder.lastUsed     = view.findViewById(R.id.apptoken_list_item_last_used);
            // The holder keeps the item so a recycled row can be matched to its current data.
            holder.info = info;

            view.setTag(holder);
            holder.friendlyName.setText(info.deviceFriendlyName);
            holder.appToken.setText(info.appToken);
            holder.lastUsed.setText(info.lastUsed);
            // A newly inflated row is filled and returned directly; the shared fill below handles
            // only recycled rows.
            return view;
        } else {
            // Relies on every row view having been tagged with a ViewHolder when created above.
            holder = (ViewHolder) convertView.getTag();
            // overwrite info because we can not be sure the index has
            // not changed
            holder.info = info;
        }
        holder.friendlyName.setText(info.deviceFriendlyName);
        holder.appToken.setText(info.appToken);
        holder.lastUsed.setText(info.lastUsed);
        return convertView;
    }

    /**
     * AppToken ViewHolder class saves and manages the different components
     * of the list entry.
     */
    private static class ViewHolder {
        TextView friendlyName;
        TextView appToken;
        TextView lastUsed;
        AppTokenInfo info;
    }
}
