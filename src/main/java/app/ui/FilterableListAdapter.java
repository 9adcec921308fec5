/*
 * Shows a list of strings that can be narrowed by a case-insensitive substring search, with row
 * text sized from MainActivity.listTextSize. allItems keeps the full list and items the visible
 * one. getCount, getItem and thus the rows read items, and ListFilter replaces items with each
 * result. Under the Filter contract, performFiltering runs off the main thread and publishResults
 * runs back on it.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.meldatia.app.shopcalc.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterableListAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Matches anywhere in an item, ignoring case.
     */
    private class ListFilter extends Filter {
        private final Object lock = new Object();
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<>(items);
                }
            }

            // An empty or null query restores a fresh copy of every item.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<>(allItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both sides are lower-cased with the default locale, so "AP" matches "Apple" and
                // "Grape" but not "Plum".
                String constraintString = constraint.toString().toLowerCase();

                ArrayList<String> values = allItems;
                int count = values.size();

                ArrayList<String> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    final String value = values.get(i);
                    final String loweredValue = value.toLowerCase();

                    if (loweredValue.contains(constraintString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                items = (ArrayList<String>) results.values;
            } else {
                items = new ArrayList<>();
            }

            // A result with no items is reported as invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    private ListFilter filter;
    private ArrayList<String> allItems;
    /**
     * The visible items. It starts as the list passed in, cast to ArrayList, and is swapped for
     * each filter result.
     */
    private ArrayList<String> items;

    public FilterableListAdapter(Context context, int resource, int textViewResourceId, List<String> list) {
        super(context, resource, textViewResourceId, list);
        items = (ArrayList<String>) list;
        // Filters search this copy, not the caller's list, so later changes to the caller's list
        // are not seen by the filter.
        allItems = new ArrayList<>(items);
    }

    @Override
    public String getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView binds the text through getItem, which is overridden here, so a filtered
        // row shows the filtered string.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.listTextSize);
        return view;
    }

}
