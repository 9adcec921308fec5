/*
 * Renders each currency entry as a flag image beside a label sized from textSize, in both the
 * closed spinner and its drop-down. Both getView and getDropDownView go through buildView, which
 * inflates a new row on each call.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.shopcalc.R;

public class CurrencyAdapter extends ArrayAdapter {
    Context context;
    String values[];
    int textSize;

    public CurrencyAdapter(Context context, int resource, String values[],
                           int textSize) {
        super(context, resource, values);

        this.context = context;
        this.values = values;
        this.textSize = textSize;
    }

    public View buildView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.currency_row, parent, false);
        TextView label = row.findViewById(R.id.txt_currency);
        // Entry 0 is shown as stored. Every other entry must hold at least three ";"-separated
        // fields, shown as "first - second (third)", so "XYZ;Name;#" reads "XYZ - Name (#)".
        if (position == 0)
            label.setText(values[position]);
        else {
            String parts[] = values[position].split(";");
            label.setText(parts[0] + " - " + parts[1] + " (" + parts[2] + ")");
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ViewGroup.LayoutParams layoutParams = label.getLayoutParams();
        layoutParams.height = (textSize * 2);
        label.setLayoutParams(layoutParams);

        ImageView icon = row.findViewById(R.id.img_currency);
        layoutParams = icon.getLayoutParams();
        // The flag is 35:25 width to height at twice the text size: textSize 30 gives 84 by 60.
        layoutParams.width = textSize * 2 * 35 / 25;
        layoutParams.height = textSize * 2;
        icon.setLayoutParams(layoutParams);
        // Every entry, entry 0 included, needs at least three characters. The first three,
        // lower-cased with a fixed locale so the result does not change with the device language,
        // name the flag_ drawable.
        icon.setImageResource(context.getResources().getIdentifier("@drawable/flag_"
                + values[position].substring(0, 3).toLowerCase(java.util.Locale.US), null,
                context.getPackageName()));

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }
}
