/*
 * Adapts saved lists to an ExpandableListView and keeps their check marks in CheckStates, keyed by
 * group and child position. Clicking a group's box sets every child and then the group; clicking a
 * child toggles it and recomputes the group as CHECKED, UNCHECKED or MIXED. setState records each
 * change in both states and pending, keeping an X state as an X state, and each click ends in
 * notifyDataSetChanged to redraw the boxes.
 */
package com.meldatia.app.shopcalc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.shopcalc.CheckStates.CheckState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved lists: groups are the lists' keys ("id``_tag``_title``_settings"), children their
 * stored items. Each row has a check box whose state is CheckStates.states under "g" or "g_i".
 */
class ItemAdapter extends BaseExpandableListAdapter {
    final MainActivity activity;
    private final List groups;
    private final Map children;

    ItemAdapter(MainActivity activity, List groups, Map children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        // pending is created only when null and kept across adapters, so ticks survive rebuilding
        // the tree.
        if (CheckStates.pending == null)
            CheckStates.pending = new LinkedHashMap();
    }

    String getGroupText(int group) {
        // For "7``_a``_Weekly``_s" the title "Weekly" is shown; a key with fewer than three fields
        // shows its first field.
        String[] fields = ((String) groups.get(group)).split("``_");
        return fields.length > 2 ? fields[2] : fields[0];
    }

    String getChildText(int group, int child) {
        return activity.new ShopItem((String) getChild(group, child)).describe();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int group) {
        // children is keyed by the group's key string, not by its position.
        return ((List) children.get(groups.get(group))).size();
    }

    @Override
    public Object getGroup(int group) {
        return groups.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return ((List) children.get(groups.get(group))).get(child);
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }

    @Override
    public View getGroupView(final int group, boolean expanded, View convertView, ViewGroup parent) {
        convertView = bindRow(convertView, parent, getGroupText(group), "" + group);
        convertView.findViewById(R.id.imgCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than CHECKED, including MIXED or an X state, makes the click
                // check all; only a fully checked group is cleared.
                boolean check = CheckStates.states.get("" + group) != CheckState.CHECKED;
                for (int i = 0; i < getChildrenCount(group); i++)
                    setState(group + "_" + i, check);
                setState("" + group, check);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int group, final int child, boolean last, View convertView, ViewGroup parent) {
        final String key = group + "_" + child;
        convertView = bindRow(convertView, parent, getChildText(group, child), key);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(key, !isChecked(CheckStates.states.get(key)));
                int checked = 0, count = getChildrenCount(group);
                for (int i = 0; i < count; i++)
                    if (isChecked(CheckStates.states.get(group + "_" + i))) checked++;
                // The group is recomputed from its children: two of three checked gives MIXED. It
                // is written straight into states, so pending holds only the child.
                CheckStates.states.put("" + group, checked == 0 ? CheckState.UNCHECKED
                        : checked == count ? CheckState.CHECKED : CheckState.MIXED);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private View bindRow(View convertView, ViewGroup parent, String text, String key) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item, parent, false);
        ((TextView) convertView.findViewById(R.id.text)).setText(text);
        ((TextView) convertView.findViewById(R.id.txtAmount)).setText("");
        ImageView check = convertView.findViewById(R.id.imgCheck);
        check.setVisibility(View.VISIBLE);
        // A key with no state yet, such as a new row, gets the unchecked picture through
        // drawableFor's fallback.
        check.setImageResource(drawableFor((CheckState) CheckStates.states.get(key)));
        return convertView;
    }

    static boolean isChecked(Object state) {
        // An X state counts as checked or not by its tick alone, so the group count treats
        // XCHECKED like CHECKED.
        return state == CheckState.CHECKED || state == CheckState.XCHECKED;
    }

    /**
     * An X state stays an X state: it tells that the item is already in the shopping list.
     */
    private void setState(String key, boolean checked) {
        Object old = CheckStates.states.get(key);
        boolean inList = old == CheckState.XCHECKED || old == CheckState.XUNCHECKED;
        CheckState state = inList ? (checked ? CheckState.XCHECKED : CheckState.XUNCHECKED)
                : (checked ? CheckState.CHECKED : CheckState.UNCHECKED);
        CheckStates.states.put(key, state);
        // Both maps get the same value; a later tick on the same key overwrites the earlier one in
        // pending.
        CheckStates.pending.put(key, state);
    }

    static int drawableFor(CheckState state) {
        if (state == CheckState.CHECKED) return R.drawable.checked;
        if (state == CheckState.MIXED) return R.drawable.mixed;
        if (state == CheckState.XCHECKED) return R.drawable.xchecked;
        if (state == CheckState.XUNCHECKED) return R.drawable.xunchecked;
        return R.drawable.unchecked;
    }
}
