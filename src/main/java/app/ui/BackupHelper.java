/*
 * Turns SharedPreferences into "KEY;Type: value" lines and back, and copies the saved-lists file
 * named by the LIST_DB_FILE preference to and from a string. importSettings reads the type that
 * exportSettings writes to choose the put method, and joins a multi-line String back together.
 * exportLists gives "" when no file is recorded or it can't be read; importLists writes into the
 * recorded file, or into a new one that it then records.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Settings as "KEY;Type: value" lines (the format StartActivity.serializePrefs hands to the Pro
 * package), and the saved-lists file named by LIST_DB_FILE.
 */
public class BackupHelper {

    public static String exportSettings(SharedPreferences prefs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // "java.lang.Integer" becomes "Integer".
            String type = entry.getValue().getClass().getName().substring(10);
            // A String with newlines spills onto extra lines; for NOTE = "two\nlines: a;b" the
            // second line "lines: a;b" has no ": " after its ';', so importSettings appends it to
            // NOTE.
            sb.append(entry.getKey() + ";" + type + ": " + entry.getValue().toString() + "\n");
        }
        return sb.toString();
    }

    /**
     * Replaces every setting. A line that is not "KEY;Type: value" continues the string before it.
     */
    public static void importSettings(SharedPreferences prefs, String text) {
        // clear() is applied before the puts at commit, so keys missing from the text are dropped.
        SharedPreferences.Editor ed = prefs.edit().clear();
        String key = null, value = null;
        for (String line : text.split("\n")) {
            int sep = line.indexOf(';'), colon = line.indexOf(": ", sep + 1);
            String type = sep > 0 && colon > 0 ? line.substring(sep + 1, colon) : "";
            if (type.matches("String|Integer|Long|Float|Boolean")) {
                key = line.substring(0, sep);
                value = line.substring(colon + 2);
                if (type.equals("String")) ed.putString(key, value);
                else if (type.equals("Integer")) ed.putInt(key, Integer.parseInt(value));
                else if (type.equals("Long")) ed.putLong(key, Long.parseLong(value));
                else if (type.equals("Float")) ed.putFloat(key, Float.parseFloat(value));
                else ed.putBoolean(key, Boolean.parseBoolean(value));
                // Only a String can be continued; after any other type, lines that don't parse are
                // ignored until the next String.
                if (!type.equals("String")) key = null;
            } else if (key != null) {
                // Each continuation line rewrites the key with everything joined so far, so the
                // last put holds the whole value.
                value += "\n" + line;
                ed.putString(key, value);
            }
        }
        ed.commit();
    }

    public static String exportLists(Context context, SharedPreferences prefs) {
        String fileName = prefs.getString("LIST_DB_FILE", "");
        if (fileName.equals(""))
            return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped: a file "A\n\nB\n" exports as "A\nB\n".
                if (!line.equals(""))
                    sb.append(line + "\n");
            }
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    public static void importLists(Context context, SharedPreferences prefs, String text) {
        String fileName = prefs.getString("LIST_DB_FILE", "");
        if (fileName.equals(""))
            fileName = "LIST" + System.currentTimeMillis() + ".txt";
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            fos.close();
            // The name is stored only after the write succeeded; a failure leaves LIST_DB_FILE as
            // it was.
            prefs.edit().putString("LIST_DB_FILE", fileName).commit();
        } catch (Exception e) {
            // the lists stay as they were
        }
    }
}
