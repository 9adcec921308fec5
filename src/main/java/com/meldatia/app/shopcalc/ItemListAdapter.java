/*
 * Draws the main list's rows from "name``_amount``_checked" strings, with a totals row marked by
 * "`__" that shows no check box. Name and amount are HTML, sized in pixels, and highlighted
 * positions get the highlight colour. A box click calls setChecked, which puts a copy of the item
 * with the new flag into MainActivity.items and has refreshList save and redraw at that row.
 */
package com.meldatia.app.shopcalc;

import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the main list from buildPlainReport: "name``_amount``_checked" for each item, and a
 * last row starting with "`__" for the totals. Row positions are positions in savedItems.
 */
class ItemListAdapter extends ArrayAdapter<String> {
    private final MainActivity activity;
    private final int layoutId, textSize, padding;
    private final ArrayList<Integer> highlighted;
    private final boolean rtl, checkboxOn;

    ItemListAdapter(MainActivity activity, int layoutId, ArrayList<String> rows, int textSize,
                    ArrayList<Integer> highlighted, int padding, boolean rtl, boolean checkboxOn) {
        super(activity, layoutId, rows);
        this.activity = activity;
        this.layoutId = layoutId;
        this.textSize = textSize;
        this.highlighted = highlighted;
        this.padding = padding;
        this.rtl = rtl;
        this.checkboxOn = checkboxOn;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        String[] fields = getItem(position).split("``_");
        // The totals row's name starts with "`__", as in "`__Total``_12.50", and that prefix is
        // stripped before display.
        boolean totalRow = fields[0].startsWith("`__");

        TextView name = convertView.findViewById(R.id.text);
        TextView amount = convertView.findViewById(R.id.txtAmount);
        name.setText(Html.fromHtml(totalRow ? fields[0].substring(3) : fields[0]));
        amount.setText(Html.fromHtml(fields.length > 1 ? fields[1] : ""));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        name.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // A padding of 16 gives 8px at the sides and 2px above and below.
        convertView.setPadding(padding / 2, padding / 8, padding / 2, padding / 8);
        convertView.setBackgroundColor(highlighted != null && highlighted.contains(position)
                ? activity.getResources().getColor(R.color.highlight) : Color.TRANSPARENT);

        ImageView check = convertView.findViewById(R.id.imgCheck);
        if (!checkboxOn || totalRow) {
            check.setVisibility(View.GONE);
            return convertView;
        }
        // Only "Y" in the third field is checked; a missing field or any other value shows
        // unchecked.
        final boolean checked = fields.length > 2 && fields[2].equals("Y");
        check.setVisibility(View.VISIBLE);
        check.setImageResource(checked ? R.drawable.checked : R.drawable.unchecked);
        // The box scales with the text: a 40px text size gives a 60px box.
        check.getLayoutParams().width = check.getLayoutParams().height = textSize * 3 / 2;
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checked is the value bound with this row, so the click sets its opposite.
                setChecked(position, !checked);
            }
        });
        return convertView;
    }

    /**
     * Like toggleCheckAll, the item is replaced by a copy so that undo states keep the old flag.
     */
    void setChecked(int position, boolean checked) {
        // position indexes savedItems, while getIndex gives the item's place in items, which is
        // the list that receives the copy.
        MainActivity.ShopItem item = MainActivity.savedItems.get(position);
        MainActivity.ShopItem copy = activity.new ShopItem(item);
        copy.setChecked(checked ? "Y" : "N");
        MainActivity.items.set(item.getIndex(), copy);
        // refreshList saves the list (saveState) and redraws it at this row.
        activity.refreshList(false, position);
    }
}
