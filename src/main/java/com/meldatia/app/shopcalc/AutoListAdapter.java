package com.meldatia.app.shopcalc;

import java.util.List;
import java.util.Map;

/**
 * The auto-complete list: one group whose children are already described entries.
 */
class AutoListAdapter extends ItemAdapter {

    AutoListAdapter(MainActivity activity, List groups, Map children) {
        super(activity, groups, children);
    }

    @Override
    String getChildText(int group, int child) {
        return (String) getChild(group, child);
    }
}
