package at.lanrotia.tanapp.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.lanrotia.tanapp.R;

import java.util.List;

/**
 * Adapter for the signing method selection.
 */
public class SigningMethodAdapter extends ArrayAdapter<SigningMethodInfo> {
    private Activity activity;

    /**
     * @param context the context of this session
     * @param resourceId id of the signing item layout
     * @param objects available signing methods
     * @param activity the calling activity
     */
    public SigningMethodAdapter(Context context, int resourceId,
                               List<SigningMethodInfo> objects, Activity activity) {
        super(context, resourceId, objects);
        this.activity = activity;
    }

    /**
     * Initialises the list item layout with data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        SigningMethodInfo info = getItem(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.signing_method_item, parent, false);
            holder = new ViewHolder();
            holder.tv = (TextView)v.findViewById(R.id.sigMethodItemText);
            holder.iv = (ImageView)v.findViewById(R.id.imageChecked);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
            // Only recycled rows store the item in the holder; the binding below always reads the
            // local item instead.
            holder.info = info;
        }
        if(holder!=null && holder.iv!=null) {
            // Recycled rows may still show the check of another item, so the image is hidden first
            // and shown only for a checked item.
            holder.iv.setVisibility(View.INVISIBLE);
            // The item must not be null; a null list entry would throw here.
            if(info.checked) {
                holder.iv.setVisibility(View.VISIBLE);
            }
        }
        if(holder!=null && holder.tv!=null) {
            holder.tv.setText(info.text);
        }

        return v;
    }

    /**
     * ViewHolder for binding the data to the layout fields.
     */
    private static class ViewHolder {
        SigningMethodInfo info;
        TextView tv;
        ImageView iv;
    }
}
