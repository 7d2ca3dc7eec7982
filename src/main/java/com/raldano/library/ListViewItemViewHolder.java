package com.raldano.library;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Keeps the checkbox and text views of an inflated catalog row, stored in the row's tag.
 */
public class ListViewItemViewHolder {

    private CheckBox itemCheckbox;

    private TextView itemTextView;

    public ListViewItemViewHolder(View itemView) {
    }

    public CheckBox getItemCheckbox() {
        return itemCheckbox;
    }

    public void setItemCheckbox(CheckBox itemCheckbox) {
        this.itemCheckbox = itemCheckbox;
    }

    public TextView getItemTextView() {
        return itemTextView;
    }

    public void setItemTextView(TextView itemTextView) {
        this.itemTextView = itemTextView;
    }
}
