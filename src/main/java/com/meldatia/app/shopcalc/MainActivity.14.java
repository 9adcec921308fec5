package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import app.ui.PromoAd;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {

	static String[] autoCompleteEntries = null;
	// Detects gestures on the list
	GestureDetector gestureDetector;
	// List items storage
	static ArrayList<ShopItem> items = new ArrayList<ShopItem>(), savedItems;
	ArrayList<ShopItem> listItems = new ArrayList<ShopItem>();
	// Item selection
	static int selectedIndex; // the actual index of item being processed
	// Stores the selected indices
	ArrayList<Integer> displayedIndices = new ArrayList<Integer>();
	int lastUsedIndex, budgetHeight, maxNameLength, maxInputLength, decimalPlaces, decimalScale, discountMaxLength, currencyPosition, displayPlaces;
	Map categoryItems;
	String currency, currencyNames[];
	EditMode editMode;
	boolean fromShoppingList;
	BigDecimal balance;
	private PromoAd bindings;
	private WebView help_web_quick;
	private File file;


    /**
     * Joins the elements of an array, from the first up to and including the given index, with spaces.
     *
     * @param inp      Input strings
     * @param startIdx Last index to include
     * @return Joined string from index 0 to startIdx
     */
    String joinPrefix(String inp[], int startIdx) {
        String result = "";
        // Indices past the end are skipped, and a negative startIdx gives "". {"a","b","c"} with 1
        // gives "a b".
        for (int i = 0; i <= startIdx; i++)
            if (i < inp.length)
                result = result + (i == 0 ? "" : " ") + inp[i];
        return result;
    }

    /**
     * compareTo ignores scale, so 2.0 and 2.00 count as equal here, where equals would not.
     */
    boolean isAtLeast(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0;
    }

	void deleteSelectedItems() {
        if (items.isEmpty()) {
            showMessage("List is empty. Nothing to delete.");
            return;
        }
        // The first request only turns checkbox mode on so rows can be ticked, and no items are
        // deleted.
        if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
            putBooleanPref("IS_CHECKBOX_ON", true);
            showMessage("Please select the items to delete.");
            return;
        }

        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getChecked().equals("Y")) {
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            showMessage("Please select the items to delete.");
            return;
        }

        // Deletion is deferred until the dialog's confirm action. The checked items are searched
        // again at that moment.
        Callable<Void> deleteAction = new Callable<Void>() {
            @Override
            public Void call() {
                int deletedCount = 0;
                // Removing from the end means earlier indices, not yet visited, are not shifted by
                // each removal.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getChecked().equals("Y")) {
                        items.remove(i);
                        deletedCount++;
                    }
                }
                showMessage(deletedCount + " items deleted.");
                refreshList();
                return null;
            }
        };
        showSimpleDialog(this, "Confirm Delete Items",
                "Are you sure you want to delete the selected items?",
                getDrawable(R.drawable.warning), true,
                "Delete", deleteAction,
                "Cancel", null);
    }


    // Consumes all touch events on the activity
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch event that reaches the activity.
        return true;
    }


    enum AnchorPosition {BELOW_LEFT, BELOW_RIGHT, ABOVE_LEFT, ABOVE_RIGHT}


    enum LoadMode {NEW, RELOAD, POPULATE}

    enum EditMode {ADD, EDIT, ADD_ONCE, EDIT_ONCE}


    class GestureTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Handles events from the list
     */
    class RowGestureListener extends GestureDetector.SimpleOnGestureListener {
        private MotionEvent md = null;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            fromShoppingList = false;
            // This is a shallow copy: the list is new, but the ShopItem objects are shared with
            // items.
            listItems = (ArrayList<ShopItem>) items.clone();
            loadList(LoadMode.POPULATE);
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDown(MotionEvent evt) {
            md = evt;
            return super.onDown(evt);
        }

        /**
         * Handles horizontal swipes on a row
         */
        @Override
        public boolean onFling(MotionEvent m1, MotionEvent m2, float velocityX, float velocityY) {
            if (items.isEmpty()) return false;

            // onFling can be given a null first event; the one saved in onDown stands in.
            if (m1 == null) m1 = md;
            if (m1 == null || m2 == null) return false;

            try {
                float diffX = m2.getX() - m1.getX();
                float diffY = m1.getY() - m2.getY();
                ListView listView = findViewById(R.id.listValues);
                int listViewIndex = listView.pointToPosition(Math.round(m1.getX()), Math.round(m1.getY()));
                if (listViewIndex < 0 || listViewIndex >= items.size()) return false;
                // The list position is mapped through savedItems to the item's index in items.
                selectedIndex = savedItems.get(listViewIndex).getIndex();

                // A fling counts only when it moves under 100 px vertically, at least 150 px
                // horizontally and at a horizontal speed of at least 100.
                if (Math.abs(diffY) < 100 && Math.abs(velocityX) >= 100 && Math.abs(diffX) >= 150) {
                    if (diffX > 0) { // this was a right fling
                        ShopItem fp = items.get(selectedIndex);
                        ShopItem op = new ShopItem(fp);
                        setTotalDisplay(op.getPrice());
                        BigDecimal q = new BigDecimal(op.getQuantity()), one = BigDecimal.ONE;
                        op.setQuantity(q.add(one).toString());
                        items.set(selectedIndex, new ShopItem(op));
                        displayedIndices.clear();
                        displayedIndices.add(selectedIndex);
                        showMessage("Quantity of " + op.getRawName() + " " + op.getPrice() + " incremented by 1");
                        refreshList(false, listViewIndex);
                    } else { // left fling
                        selectedIndex = savedItems.get(listViewIndex).getIndex();
                        ShopItem fp = items.get(selectedIndex);
                        ShopItem op = new ShopItem(fp);
                        setTotalDisplay(op.getPrice());
                        BigDecimal q = new BigDecimal(op.getQuantity()), one = BigDecimal.ONE;
                        if (isAmountGreater(q, one)) {
                            op.setQuantity(q.subtract(one).toString());
                            items.set(selectedIndex, new ShopItem(op));
                            displayedIndices.clear();
                            displayedIndices.add(selectedIndex);
                            showMessage("Quantity of " + op.getRawName() + " " + op.getPrice() + " decremented by 1");
                            refreshList(false, listViewIndex);
                        } else if (anyFlagSet(true, "IS_SWIPE_DELETE_ON")) {
                            // ListView children cover only the visible rows, so the position is
                            // offset by the first visible one.
                            int i = listViewIndex - listView.getFirstVisiblePosition();
                            View v = listView.getChildAt(i);
                            setTotalDisplay(items.get(selectedIndex).getPrice());
                            displayedIndices.clear();
                            v.clearAnimation();
                            Animation animation = new TranslateAnimation(0, -screenWidth, 0, 0);
                            animation.setDuration(250);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // No need to add code here
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    // No need to add code here
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    try {
                                        items.remove(selectedIndex);
                                        // The refresh is posted to run after the animation
                                        // callback returns rather than inside it.
                                        new Handler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                refreshList();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // No need to add code here
                                    }
                                }
                            });
                            v.startAnimation(animation);
                        }
                    }
                    return true;
                } else
                    return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Handles long tap for deletion
         */
        @Override
        public void onLongPress(MotionEvent event) {
            try {
                ListView lv = findViewById(R.id.listValues);
                int i = lv.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));

                // The position one past the last item is the footer row.
                if (i == items.size()) {// footer
                    setTotalDisplay(sumListItems().toString());
                    showStatistics();
                } else if (!items.isEmpty() && i >= 0) {
                    if (prefs.getBoolean("IS_LONG_CLICK_DELETE", true)) {
                        // tap and delete
                        lastUsedIndex = i;
                        selectedIndex = savedItems.get(i).getIndex();
                        setTotalDisplay(items.get(selectedIndex).getPrice());
                        displayedIndices.clear();
                        displayedIndices.add(selectedIndex);
                        btnDeleteClicked(null);
                    } else showMessage("Swipe left on row to delete.");
                }
            } catch (Exception e) {
            }
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
                if (items == null || items.isEmpty()) {
                    editMode = EditMode.ADD;
                    startNewItem();
                    return true;
                }
                ListView lv = findViewById(R.id.listValues);
                int i = lv.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));

                // A tap outside any row starts a new item.
                if (i < 0) { // tapped outside any row
                    editMode = EditMode.ADD;
                    startNewItem();
                    return true;
                }
                if (i < items.size()) { // tapped on an item row
                    lastUsedIndex = i;
                    selectedIndex = savedItems.get(i).getIndex();
                    setTotalDisplay(items.get(selectedIndex).getPrice());
                    displayedIndices.clear();
                    displayedIndices.add(selectedIndex);
                    editMode = EditMode.EDIT_ONCE;
                    showItemPopup();
                } else { // footer
                    setTotalDisplay(sumListItems().toString());
                    showReportScreen();
                }
            } catch (Exception e) {
            }
            return super.onSingleTapConfirmed(event);
        }
    }

    // Helper class for capturing form state
    class FormSnapshot {
        int fieldIds[];
        String[] values;

        public FormSnapshot(int[] fieldIds) {
            this.fieldIds = fieldIds;
            values = new String[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++) {
                View v = findViewById(fieldIds[i]);
                // Views that are missing or of another type record null. Arrays.equals treats two
                // nulls as equal.
                if (v instanceof EditText) values[i] = ((EditText) v).getText().toString();
                else if (v instanceof AutoCompleteTextView)
                    values[i] = ((AutoCompleteTextView) v).getText().toString();
                else if (v instanceof Spinner)
                    values[i] = ((Spinner) v).getSelectedItemPosition() + "";
                else
                    values[i] = null;
            }
        }

        /**
         * Only the values are compared, not the field ids.
         */
        public boolean matchesSnapshot(FormSnapshot s2) {
            return Arrays.equals(values, s2.getValues()); // Compare with the previous snapshot
        }

        public String[] getValues() {
            return values;
        }

    }

    /**
     * A shopping list item.
     */

    class ShopItem {
        private String checked = "";
        private String name, tax, price, quantity, discount;
        private int index;

        /**
         * All arguments must be non-null because each is trimmed. Checked stays "", which reads as
         * "N".
         */
        ShopItem(String name, String price, String quantity, String discount, String tax) {

            setName(name.trim());
            setPrice(price.trim());
            setQuantity(quantity.trim());
            setDiscount(discount.trim());
            setTax(tax.trim());
        }

        ShopItem(String name, String price, String quantity, String discount, String tax, String checked) {

            setName(name.trim());
            setPrice(price.trim());
            setQuantity(quantity.trim());
            setDiscount(discount.trim());
            setTax(tax.trim());
            setChecked(checked.trim());
        }

        /**
         * Values pass through the getters and setters, so they are normalised. The index is not
         * copied and stays 0.
         */
        ShopItem(ShopItem copy) {
            setName(copy.getRawName());
            setPrice(copy.getPrice());
            setQuantity(copy.getQuantity());
            setDiscount(copy.getDiscount());
            setTax(copy.getTax());
            setChecked(copy.getChecked());
        }

        ShopItem(String joinedToStr) {
            // Text with no separator is taken as a bare price. "12.5" is padded to
            // "``_12.5``_``_``_", which gives an empty name, price 12.5, quantity 1, discount 0
            // and tax 0.
            if (!joinedToStr.contains("``_")) joinedToStr = "``_" + joinedToStr + "``_``_``_";

            // The limit of -1 keeps trailing empty fields, so the field count depends only on the
            // number of separators.
            String[] tokens = joinedToStr.split("``_", -1);
            // A four-field line has its third and fourth fields swapped, and a trailing separator
            // is added so the result is read as five fields. For example "Milk``_2``_10``_3"
            // becomes name Milk, price 2, quantity 3, discount 10 and tax 0.
            if (tokens.length == 4)
                tokens = (tokens[0] + "``_" + tokens[1] + "``_" + tokens[3] + "``_" + tokens[2] + "``_").split("``_", -1);

            setName(tokens.length > 0 ? tokens[0].trim() : "");
            setPrice(tokens.length > 1 ? tokens[1].trim() : "0");
            setQuantity(tokens.length > 2 ? tokens[2].trim() : "1");
            setDiscount(tokens.length > 3 ? tokens[3].trim() : "0");
            setTax(tokens.length > 4 ? tokens[4].trim() : "0");
            // A line without a sixth field, such as one written by toString, comes back unchecked
            // ("N").
            setChecked(tokens.length > 5 ? tokens[5].trim() : "N");
        }

        /**
         * Truncates the string.
         *
         * @param string a string
         * @param max    maximum length
         * @return a truncated string
         */
        String truncate(String string, int max) {
            string = string.trim();

            if (string.equals(""))
                string = "";
            else if (string.length() > max)
                string = string.substring(0, max);

            return string;
        }

        public String getName() {
            String name = this.name.replaceFirst("`__", "").trim();
            // A name made only of a bracketed number, such as "[12]", reads as empty.
            if (name.matches("^\\[\\d+\\]$")) name = "";
            return applyCapitalization(name);
        }

        public void setName(String name) {
            this.name = truncate(name, maxNameLength);
            if (this.name.matches("^\\[\\d+\\]$")) this.name = "";
        }

        public String getDiscount() {
            // Like the other getters, this writes the normalised value back into the field, so a
            // read can change stored state.
            discount = truncate(discount.trim().replace("-", ""), discountMaxLength);

            if (discount.equals("") || !discount.matches("^[\\d.]*$")) return "0";

            return discount;
        }

        public void setDiscount(String discount) {
            discount = truncate(discount.trim().replace("-", ""), discountMaxLength);

            if (discount.equals("") || !discount.matches("^[\\d.]*$"))
                this.discount = "0";
            else
                this.discount = discount;
        }

        public String getChecked() {

            if (checked == null || checked.equals("")) return "N";
            return checked;
        }

        public void setChecked(String checked) {
            this.checked = checked;
        }

        int getIndex() {
            return index;
        }

        void setIndex(int index) {
            this.index = index;
        }

        private boolean isWholeNumber(BigDecimal a) {
            // Zero is accepted up front, so "0.00" counts as whole whatever stripTrailingZeros
            // does with a zero. "3.00" is whole; "2.50" is not.
            return a.signum() == 0 || a.scale() <= 0 || a.stripTrailingZeros().scale() <= 0;
        }

        public String getWholeQuantity() {
            BigDecimal q = new BigDecimal(getQuantity());
            // A fractional quantity is reported as "1". A whole one keeps its scale, so "3.00" is
            // returned as "3.00".
            return isWholeNumber(q) ? q.toString() : "1";
        }

        public String getRawName() {
            return name;
        }

        public String getQuantity() {
            // Reading strips any minus sign and stores the result back into the field. A quantity
            // set as "-2" reads as "2" and stays "2" afterwards.
            quantity = truncate(quantity.replace("-", ""), decimalPlaces);

            if (quantity.equals("") || !quantity.matches("^[\\d.]*$")) return "1";

            return quantity;
        }

        public void setQuantity(String quantity) {
            quantity = truncate(quantity, decimalPlaces);

            if (quantity.equals("") || !quantity.matches("^[\\d.-]*$"))
                this.quantity = "1";
            else
                this.quantity = quantity;
        }

        public String getTax() {
            tax = truncate(tax.replace("-", ""), displayPlaces);

            if (tax.equals("") || !tax.matches("^[\\d.]*$")) return "0";

            return tax;
        }

        public void setPrice(String price) {
            price = truncate(price, maxInputLength);

            if (price.equals("") || !price.matches("^[\\d.-]*$"))
                this.price = "0";
            else
                this.price = price;
        }

        /**
         * The gross is price times quantity. The discount is taken from the gross. Tax is taken
         * from gross minus discount when isTaxOnDiscount is on, otherwise from the gross. The
         * result is gross minus discount plus tax.
         */
        public BigDecimal getTotal() {

            BigDecimal p = parseDecimalOr(getPrice(), "0");
            BigDecimal q = parseDecimalOr(getQuantity(), "1");
            BigDecimal pct = parseDecimalOr(getDiscount(), "0");
            BigDecimal tax_pct = parseDecimalOr(getTax(), "0");
            BigDecimal total = p.multiply(q);
            BigDecimal discount = calcPercent(total, pct);
            BigDecimal tax;
            if (isTaxOnDiscount())
                tax = calcPercent(total.subtract(discount), tax_pct);
            else
                tax = calcPercent(total, tax_pct);
            total = total.subtract(discount);
            return total.add(tax);
        }

        public String getPrice() {
            price = truncate(price, maxInputLength);

            if (price.equals("") || !price.matches("^[\\d.-]*$")) return "0";

            return price;
        }

        public void setTax(String tax) {
            tax = truncate(tax, displayPlaces);

            if (tax.equals("") || !tax.matches("^[\\d.]*$"))
                this.tax = "0";
            else
                this.tax = tax;
        }

        public String toCsv() {
            // Only the name can contain quotes, so only it doubles them. The other getters allow
            // only digits, dots and, for price, a minus sign.
            return "\"" + getName().replace("\"", "\"\"") + "\","
                    + "\"" + getPrice() + "\","
                    + "\"" + getQuantity() + "\","
                    + "\"" + getDiscount() + "\","
                    + "\"" + getTax() + "\"\n";
        }

        @Override
        public String toString() {
            // This omits the checked flag, unlike serialize. Parsing this output through the
            // string constructor therefore always yields "N".
            return this.name + "``_" + this.price + "``_" + this.quantity + "``_" + this.discount + "``_" + this.tax;
        }

        public String describe() {
            String str = getName();
            String price = getPrice();

            // A nameless item shows its price without a currency symbol, followed by a space.
            if (str.equals(""))
                str = price + " ";
            else if (!price.equals("0")) str = str + " " + getCurrencySymbol() + price;

            // Quantities of 0 and 1 are left out; for example name Milk, price 2, quantity 3,
            // discount 10 gives "Milk", the currency symbol, "2 x3 -D10%".
            String qty = !getQuantity().equals("0") && !getQuantity().equals("1") ? " x" + getQuantity()
                    : "";

            str = str + qty + (getDiscount().equals("0") ? "" : " -D" + getDiscount() + "%")
                    + (getTax().equals("0") ? "" : " +T" + getTax() + "%");

            return str;
        }

        /**
         * Returns a list item summary.
         *
         * @return a string representation
         */
        public String getSummary() {
            String str;

            // Fields are added from tax back to quantity. Once a later field is non-default, every
            // earlier one is written too, so positions stay fixed. With name Milk, price 2,
            // quantity 1, discount 0 and tax 5 this gives "Milk 2 1 0 5".
            str = getTax().equals("0") ? "" : " " + getTax();
            str = !str.equals("") || !getDiscount().equals("0") ? " " + getDiscount() + str : str;
            str = !str.equals("") || !getQuantity().equals("1") ? " " + getQuantity() + str : str;

            // With all defaults only the name and price remain ("Milk 2"). A zero price is dropped
            // as well ("Milk"). An empty name with a zero price gives "0".
            str = str.equals("") && getPrice().equals("0") ? (getName().equals("") ? "0" : getName()) + str
                    : (getName().equals("") ? getPrice() + str : getName() + " " + getPrice() + str);

            return str;
        }

        /**
         * Returns a string representation of the object, including the checked flag.
         *
         * @return a string representation of the object.
         */
        public String serialize() {
            // This writes six fields; the string constructor reads the sixth back as the checked
            // flag.
            return this.name + "``_" + this.price + "``_" + this.quantity + "``_" + this.discount + "``_" + this.tax + "``_" + getChecked();
        }
    }

    /**
     * Orders adjustments by name
     */
    class NameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {

            return compareNames((Adjustment) o1, (Adjustment) o2);
        }

        public int compareNames(Adjustment lhs, Adjustment rhs) {
            return lhs.itemName.compareToIgnoreCase(rhs.itemName);
        }
    }

    /**
     * Orders items by the chosen sort type
     */
    class ItemComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ShopItem) o1, (ShopItem) o2);
        }

        public int compareItems(ShopItem lhs, ShopItem rhs) {
            // The preference is read on every comparison. For TIME_ASC or any unknown value every
            // pair compares equal, so a stable sort such as Collections.sort keeps insertion
            // order.
            String sortType = MainActivity.prefs.getString("SORT_TYPE", "TIME_ASC");
            if (sortType.equals("NAME_ASC"))
                return stripEmoji(lhs.getName()).compareToIgnoreCase(stripEmoji(rhs.getName()));
            else if (sortType.equals("NAME_DESC"))
                return stripEmoji(rhs.getName()).compareToIgnoreCase(stripEmoji(lhs.getName()));
            else if (sortType.equals("VALUE_ASC"))
                return lhs.getTotal().compareTo(rhs.getTotal());
            else if (sortType.equals("VALUE_DESC"))
                return rhs.getTotal().compareTo(lhs.getTotal());
            else
                return 0; //TIME_ASC
        }
    }

    /**
     * Captures a single adjustment
     *
     * @see MainActivity.NameComparator
     */
    class Adjustment {
        public String itemName;
        public String discount;
        public String tax;

        public Adjustment(String joinedToStr) {
            // Without a limit, split drops trailing empty fields. "Bread;`_5;`_" therefore gets
            // tax "0", while an empty middle field stays "".
            String tokens[] = joinedToStr.split(";`_");
            itemName = tokens.length > 0 ? applyCapitalization(tokens[0]) : "";
            discount = tokens.length > 1 ? tokens[1] : "0";
            tax = tokens.length > 2 ? tokens[2] : "0";
        }

        @Override
        public String toString() {
            return applyCapitalization(itemName) + ";`_" + discount + ";`_" + tax;
        }

        public String describe() {
            // Only strings made entirely of zeros, or empty ones, count as empty. "0.0" still
            // counts as set because of the dot.
            boolean discountEmpty = discount.replace("0", "").equals("");
            boolean taxEmpty = tax.replace("0", "").equals("");

            // This overwrites itemName, so describe changes the object.
            itemName = applyCapitalization(itemName);

            if (discountEmpty && taxEmpty)
                return itemName;
            else if (taxEmpty)
                return itemName + " (" + getCurrencySymbol() + discount + ")";
            else if (discountEmpty)
                return itemName + " (T" + tax + "%)";
            else
                return itemName + " (" + getCurrencySymbol() + discount + ", T" + tax + "%)";
        }

    }

    /**
     * A record of five fields joined with "<~>"; any further separators belong to the last field
     */

    static class PackedRecord {

        public String title = "", unit = "", category = "", note = "", extras = "", line;

        public PackedRecord(String line) {
            this.line = line;

            // Split drops trailing empty fields, and missing fields keep "". "Rice<~>kg" gives
            // title Rice and unit kg.
            String tokens[] = line.split("<~>");

            if (tokens.length > 0) title = tokens[0];
            if (tokens.length > 1) unit = tokens[1];
            if (tokens.length > 2)
                category = tokens[2];
            if (tokens.length > 3)
                note = tokens[3];
            // Separators beyond the fifth field are put back into extras, so extras may itself
            // contain "<~>".
            if (tokens.length > 4) {
                StringBuilder extrasBuilder = new StringBuilder(tokens[4]);
                for (int i = 5; i < tokens.length; i++)
                    extrasBuilder.append("<~>").append(tokens[i]);
                extras = extrasBuilder.toString();
            }
        }

        public PackedRecord(String title, String unit, String category, String note, String extras) {
            this.title = title;
            this.unit = unit;
            this.category = category;
            this.note = note;
            this.extras = extras;

            this.line = title + "<~>" + unit + "<~>" + category + "<~>" + note + "<~>" + extras;
        }

        /**
         * This is rebuilt from the fields and always has four separators, so it can differ from
         * line. "Rice<~>kg" comes out as "Rice<~>kg<~><~><~>".
         */
        public String toLine() {
            return title + "<~>" + unit + "<~>" + category + "<~>" + note + "<~>" + extras;
        }

    }


}
