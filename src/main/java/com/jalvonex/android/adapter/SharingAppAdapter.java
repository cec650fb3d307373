package com.jalvonex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.model.ShareOption;

import java.util.List;

/**
 * Adapter class listing the sharing apps, each cell showing a name and an icon.
 */
public class SharingAppAdapter extends BaseAdapter {

    private List<ShareOption> items;
    private Context context;

    public SharingAppAdapter(List<ShareOption> items, Context context) {
        super();
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the same value as getSharingApp, including null when there is no list.
        return getSharingApp(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds a sharing app to its cell.
     *
     * @param position    index of the cell
     * @param convertView you can use cell template
     * @param parent      the list containing the cell
     * @return view to be added to the ListView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout params of the cell's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.list_view_cell_sharing_app, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.socialNetworkNameTextView);
            holder.iconView = (ImageView) convertView.findViewById(R.id.socialNetworkImageView);

            // The holder is kept in the view's tag, so recycled cells reuse it and skip the
            // findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShareOption network = getSharingApp(position);

        // Null only when the list itself is null; in that case the cell keeps whatever a recycled
        // view last showed.
        if (network != null) {
            holder.nameView.setText(network.getTitleRes());
            holder.iconView.setImageResource(network.getIconRes());
        }

        return convertView;
    }

    private static class ViewHolder {

        private TextView nameView;
        private ImageView iconView;
    }

    public ShareOption getSharingApp(int position) {
        // Returns null when there is no list; an index outside the list throws.
        return items != null ? items.get(position) : null;
    }
}
