package com.meldatia.app.shopcalc;

/**
 * One row of the bill: an item, or the totals row.
 */
class ReportRow {
    private final String name, amount, detail;
    private final boolean totalRow;

    /**
     * The last flag is not read by any caller.
     */
    ReportRow(String name, String amount, String detail, boolean totalRow, boolean flag) {
        this.name = name;
        this.amount = amount;
        this.detail = detail;
        this.totalRow = totalRow;
    }

    String getName() {
        return name;
    }

    String getAmount() {
        return amount;
    }

    String getDetail() {
        return detail;
    }

    boolean isTotalRow() {
        return totalRow;
    }
}
