/*
 * Renders a single-choice list of labelled icon rows. The row whose value equals selectedValue
 * gets the highlight colour, and the others are painted white. The selection is fixed when the
 * adapter is built, and nothing here changes it. labels, icons and values share positions.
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

import java.util.Arrays;
import java.util.List;

public class HighlightListAdapter extends ArrayAdapter {
    private final Context context;
    private List icons;
    private List labels;
    private int iconSize;
    private int textSize;
    private String[] values;
    /**
     * Compared with equals against values[position], so a null selection matches no row.
     */
    private String selectedValue;

    public HighlightListAdapter(Context context, String[] labels, Integer[] icons,
                                int textSize, int iconSize, String values[], String selectedValue) {
        super(context, android.R.layout.select_dialog_item, labels);

        this.labels = Arrays.asList(labels);
        this.icons = Arrays.asList(icons);
        this.context = context;
        this.textSize = textSize;
        this.iconSize = iconSize;
        this.values = values;
        this.selectedValue = selectedValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a missing row is inflated; a recycled one is rebound below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.menu_text_row, null);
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

        // The background is set on every call, so a recycled row does not keep another row's
        // highlight. When values is null, no background is set at all.
        if (values != null) {
            if (values[position].equals(selectedValue))
                convertView.setBackgroundColor(context.getResources().getColor(R.color.highlight));
            else
                convertView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }
        return convertView;
    }
}
