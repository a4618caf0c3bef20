/*
 * A list row that shows one item's name, count and formatted price, with a ribbon whose color
 * marks selection. It inflates its layout into itself and keeps the name, quantity and price in
 * hundredths. ListFragment reads these for totals and saving. The quantity label stays blank while
 * the count is 1.
 */
package com.brilevio.priceadder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ItemView extends RelativeLayout {

    TextView tName;
    TextView tNum;
    TextView tPrice;
    RelativeLayout ribbon;
    ListFragment fragment;
    String itemName = "";
    /**
     * The quantity starts at 1, and a count of 1 is shown as an empty label.
     */
    int num = 1;
    int price = 0;

    public ItemView(Context context) {
        super(context);
        initView();
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The child views are looked up right after inflating, and every other method uses them, so
     * each constructor must run this first.
     */
    private void initView() {
        inflate(getContext(), R.layout.list_item_layout, this);
        tName = findViewById(R.id.item);
        tNum = findViewById(R.id.number);
        tPrice = findViewById(R.id.price);
        ribbon = findViewById(R.id.ribbon);
    }

    public void setValues(ListFragment fragment, String name, int price) {
        this.fragment = fragment;
        this.itemName = name;
        this.price = price;
        tName.setText(itemName);
        tNum.setText("");
        tPrice.setText(ListFragment.formatPrice(price));

    }

    public void increment() {
        num++;
        tNum.setText(num + "x");
    }

    /**
     * There is no lower bound here; ListFragment.remove only calls this while num is above 1.
     */
    public void decrement() {
        num--;
        if(num == 1) {
            tNum.setText("");
        }
        else {
            tNum.setText(num + "x");
        }
    }

    /**
     * Used when saved rows are restored; any value other than 1, including 0, is shown with an x
     * suffix.
     */
    public void setNum(int num) {
        this.num = num;
        if(this.num == 1) {
            tNum.setText("");
        }
        else {
            tNum.setText(this.num + "x");
        }
    }

    public void select() {
        ribbon.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_selected));
    }

    public void deselect() {
        ribbon.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_bg));
    }
}
