package com.meldatia.app.shopcalc;

import java.util.Map;

/**
 * Check marks of the saved-list and auto-complete trees, keyed "g" for a group and "g_i" for its
 * i-th child. The X states mark an entry whose item is already in the shopping list.
 */
public class CheckStates {

    public enum CheckState { CHECKED, UNCHECKED, MIXED, XCHECKED, XUNCHECKED }

    public static Map states;

    /**
     * Ticks made in the saved lists since they were last loaded into the shopping list.
     */
    public static Map pending;
}
