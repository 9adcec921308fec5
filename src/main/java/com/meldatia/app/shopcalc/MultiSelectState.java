package com.meldatia.app.shopcalc;

import java.util.HashMap;

/**
 * Values ticked in the multi-select dialog of CheckableListAdapter.
 */
public class MultiSelectState {
    public static HashMap<String, Boolean> checkedValues;
}
