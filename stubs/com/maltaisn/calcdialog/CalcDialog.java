// Stand-in for the calcdialog library's CalcDialog: a small replacement where the user types a
// number or an arithmetic expression (+ - * / and parentheses, usual precedence); OK hands its
// value to the host activity's CalcDialogCallback, and a text that does not evaluate is refused.
package com.maltaisn.calcdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.math.MathContext;

public class CalcDialog extends DialogFragment {
    private CalcSettings settings = new CalcSettings();
    private EditText input;

    public interface CalcDialogCallback {
        void onValueEntered(int requestCode, BigDecimal value);
    }

    public CalcSettings getSettings() {
        return settings;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null)
            settings = (CalcSettings) state.getSerializable("settings");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("settings", settings);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle state) {
        input = new EditText(getActivity());
        // The id lets the dialog's saved state keep the typed text.
        input.setId(android.R.id.edit);
        input.setText(settings.initialValue == null ? "" : settings.initialValue.toPlainString());
        input.setSelectAllOnFocus(true);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set on show so that a refused text leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> submit()));
        return dialog;
    }

    /**
     * Only the host activity is asked for the callback, unlike the library's dialog, which first
     * tries a parent or target fragment.
     */
    private void submit() {
        BigDecimal value;
        try {
            value = evaluate(input.getText().toString());
        } catch (ArithmeticException | NumberFormatException e) {
            Toast.makeText(getActivity(), "Not a valid number or expression", Toast.LENGTH_SHORT).show();
            return;
        }
        ((CalcDialogCallback) getActivity()).onValueEntered(settings.requestCode, value);
        dismiss();
    }

    static BigDecimal evaluate(String text) {
        Parser parser = new Parser(text.replaceAll("\\s", ""));
        BigDecimal value = parser.sum();
        if (parser.pos != parser.text.length())
            throw new NumberFormatException(text);
        return value;
    }

    /** Recursive descent: sum of products of signed numbers or bracketed sums. */
    private static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean take(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        BigDecimal sum() {
            BigDecimal value = product();
            while (true) {
                if (take('+'))
                    value = value.add(product());
                else if (take('-'))
                    value = value.subtract(product());
                else
                    return value;
            }
        }

        BigDecimal product() {
            BigDecimal value = factor();
            while (true) {
                if (take('*'))
                    value = value.multiply(factor());
                else if (take('/'))
                    value = value.divide(factor(), MathContext.DECIMAL64);
                else
                    return value;
            }
        }

        BigDecimal factor() {
            if (take('-'))
                return factor().negate();
            if (take('+'))
                return factor();
            if (take('(')) {
                BigDecimal value = sum();
                if (!take(')'))
                    throw new NumberFormatException(text);
                return value;
            }
            int start = pos;
            while (pos < text.length()
                    && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // Throws NumberFormatException for an empty or malformed number.
            return new BigDecimal(text.substring(start, pos));
        }
    }
}
