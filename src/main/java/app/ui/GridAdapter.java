/*
 * Fills a grid with one cell per label, each cell showing the label text and the icon drawable at
 * the same index.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.shopcalc.R;

public class GridAdapter extends BaseAdapter {
    private final String[] labels;
    /**
     * Drawable resource ids parallel to labels. This array must be at least as long as labels,
     * because the cell count comes from labels.
     */
    private final int[] icons;
    private Context context;

    public GridAdapter(Context context, String[] labels, int[] icons) {
        this.context = context;
        this.labels = labels;
        this.icons = icons;
    }

    /**
     * The grid's cell count is the label count, and icons is read at the same positions.
     */
    @Override
    public int getCount() {
        return labels.length;
    }

    /**
     * No item object or distinct id is exposed: every position reports null and 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        // A cell is inflated once and bound again each time, as a recycled view may come from
        // another position.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.grid_cell, null);
        } else {
            gridView = convertView;
        }

        // set value into textview
        TextView textView = gridView
                .findViewById(R.id.text);
        textView.setText(labels[position]);

        // set icon for this cell
        ImageView imageView = gridView
                .findViewById(R.id.drag_icon);

        imageView.setImageResource(icons[position]);

        return gridView;
    }
}
