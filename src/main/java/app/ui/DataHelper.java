/*
 * Reads the clipboard's text through ClipboardManager, returning "" when the clipboard is empty.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class DataHelper {

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return "";
        // Only the first item counts; coerceToText also turns a non-text item, such as a URI, into
        // text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }
}
