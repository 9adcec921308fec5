// Stand-in for the calcdialog library's CalcSettings: the initial value and the request code that
// CalcDialog hands back.
package com.maltaisn.calcdialog;

import java.io.Serializable;
import java.math.BigDecimal;

public class CalcSettings implements Serializable {
    BigDecimal initialValue;
    int requestCode;

    public CalcSettings setInitialValue(BigDecimal initialValue) {
        this.initialValue = initialValue;
        return this;
    }

    public CalcSettings setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }
}
