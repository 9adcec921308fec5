/*
 * Shows a list of labelled icon rows, each of which can be ticked or unticked, and keeps the
 * ticked values in the static map MultiSelectState.checkedValues. The constructor resets that map
 * and seeds it from checkedValues. getView draws each row from the map and installs a click
 * listener that flips the row and adds or removes its value. labels, icons and values share
 * positions, so icons and values must be at least as long as labels.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldatia.app.shopcalc.MultiSelectState;
import com.meldatia.app.shopcalc.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class CheckableListAdapter extends ArrayAdapter {
    private final Context context;
    private List icons;
    private List labels;
    private int iconSize;
    private int textSize;
    /**
     * Parallel to labels: values[position] is the key stored in the shared map for that row, while
     * labels only supply the shown text.
     */
    private String[] values;

    public CheckableListAdapter(Context context, String[] labels, Integer[] icons,
                                int textSize, int iconSize, String values[], String checkedValues[]) {
        super(context, android.R.layout.select_dialog_item, labels);

        this.labels = Arrays.asList(labels);
        this.icons = Arrays.asList(icons);
        this.context = context;
        this.textSize = textSize;
        this.iconSize = iconSize;
        this.values = values;

        // Replaces the shared static map, so building an adapter drops any selection left from an
        // earlier list. Keys are values, not labels; duplicate values collapse into one entry.
        // A LinkedHashMap keeps the stored order, and a newly ticked value goes last.
        MultiSelectState.checkedValues = new LinkedHashMap<String, Boolean>();
        if (checkedValues != null && checkedValues.length > 0) {
            for (String key : checkedValues)
                MultiSelectState.checkedValues.put(key, true);
        }
    }

    /**
     * Row state is rebuilt from the shared map on every call, because a recycled view may still
     * carry the background, image and tag of another position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.menu_text_row_multi, null);
        // Set text
        TextView txtView = convertView.findViewById(R.id.txtMenuRow);
        txtView.setText((String) labels.get(position));
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Set icon
        ImageView imgView = convertView.findViewById(R.id.imgMenuRow);
        imgView.setImageResource((Integer) icons.get(position));
        // Padding scales with text size: textSize 40 gives 10 left, 10 top, 20 right and 10
        // bottom.
        imgView.setPadding(textSize / 4, textSize / 4, textSize / 2, textSize / 4);

        ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
        layoutParams.width = layoutParams.height = iconSize;
        imgView.setLayoutParams(layoutParams);

        final ImageView checkView = convertView.findViewById(R.id.imgCheck);

        layoutParams = checkView.getLayoutParams();
        // The check image is two thirds of iconSize high and twice that wide: iconSize 48 gives 64
        // by 32.
        layoutParams.width = iconSize * 2 * 2 / 3;
        layoutParams.height = iconSize * 2 / 3;

        checkView.setLayoutParams(layoutParams);

        if (MultiSelectState.checkedValues != null && MultiSelectState.checkedValues.containsKey(values[position])) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.highlight));
            checkView.setImageResource(R.drawable.checked);
            // The tag "Y" or "N" records the shown state, so the click listener can flip it
            // without looking the value up again.
            checkView.setTag("Y");
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            checkView.setImageResource(R.drawable.unchecked);
            checkView.setTag("N");
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            // Flips state from the view tag, not the map, and keeps tag, image, background and map
            // entry in step. The position is captured when the listener is installed, and each
            // rebind replaces the listener.
            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = (LinearLayout) checkView.getParent();
                String tag = checkView.getTag().toString();
                if (tag.equals("N")) {
                    linearLayout.setBackgroundColor(context.getResources().getColor(R.color.highlight));
                    checkView.setImageResource(R.drawable.checked);
                    checkView.setTag("Y");
                    MultiSelectState.checkedValues.put(values[position], true);
                } else {
                    linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                    checkView.setImageResource(R.drawable.unchecked);
                    checkView.setTag("N");
                    MultiSelectState.checkedValues.remove(values[position]);
                }
            }
        });

        return convertView;
    }
}
