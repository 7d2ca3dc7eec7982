/*
 * Feeds a ListView with rows that each show a checkbox and a text, taken from a list of
 * ListViewItemDTO objects. The constructor derives a text height from the screen width. getView
 * inflates a row layout only when no recycled view is supplied, choosing it from the lowb and
 * blackscreen flags and a color code, then keeps the found widgets in a ListViewItemViewHolder
 * tagged on the view. Recycled rows reuse that holder, and every call sets the checkbox state and
 * the text from the DTO at the requested position.
 */
package com.raldano.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class ListViewItemCheckboxBaseAdapter extends BaseAdapter
{
    /**
     * Held by reference, so the adapter reads whatever the caller's list contains at each call.
     */
    private List<ListViewItemDTO> listViewItemDtoList = null;
    private Context ctx = null;
    /**
     * Values 1, 2 and 3 pick the green, red and black layouts; any other value picks blue.
     */
    private int colorscrtext;
    private boolean lowb;
    private boolean bscreen;
    /**
     * Height unit derived from the screen width; row text is sized to 0.8 of it.
     */
    int dh;

    public ListViewItemCheckboxBaseAdapter(Context ctx, List<ListViewItemDTO> listViewItemDtoList, int colorscr, boolean lowb, boolean blackscreen)
    {
        this.ctx = ctx;
        this.listViewItemDtoList = listViewItemDtoList;
        int dispwidth=ctx.getResources().getDisplayMetrics().widthPixels;
        int anchocalc = dispwidth;
        // For a 1080 pixel wide screen, 0.6*1080/9.5 is about 68.2, truncated to 68.
        dh=(int) (0.6*anchocalc/9.5);
        colorscrtext=colorscr;
        this.lowb=lowb;
        bscreen=blackscreen;
    }

    // This method return ListView item count.
    @Override
    public int getCount()
    {
        int ret = 0;

        // A null list counts as zero rows.
        if(listViewItemDtoList != null)
        {
            ret = listViewItemDtoList.size();
        }
        return ret;
    }

    // Return list view item object.
    @Override
    public Object getItem(int itemIndex)
    {
        Object ret = null;

        if(listViewItemDtoList != null)
        {
            ret = listViewItemDtoList.get(itemIndex);
        }

        return ret;
    }

    // Return list view item id.
    @Override
    public long getItemId(int itemIndex)
    {
        // Positions double as ids.
        return itemIndex;
    }

    // Render ListView item.
    @Override
    public View getView(final int itemIndex, View convertView, ViewGroup viewGroup)
    {
        ListViewItemViewHolder viewHolder;
        if(convertView != null)
        {
            viewHolder = (ListViewItemViewHolder)convertView.getTag();
        }else
            {
            // Each pair of the two flags has its own layout family: suffix _2 for lowb alone, _3
            // for blackscreen alone, _4 for both, and the plain names for neither.
            if(lowb && !bscreen) {
                if (colorscrtext == 1)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_green_2, null);
                else if (colorscrtext == 2)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_red_2, null);
                else if (colorscrtext == 3)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_black_2, null);
                else
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_blue_2, null);
            }
            else if(!lowb && bscreen) {
                if (colorscrtext == 1)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_green_3, null);
                else if (colorscrtext == 2)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_red_3, null);
                else if (colorscrtext == 3)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_black_3, null);
                else
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_blue_3, null);
            }
            else if(lowb && bscreen) {
                if (colorscrtext == 1)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_green_4, null);
                else if (colorscrtext == 2)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_red_4, null);
                else if (colorscrtext == 3)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_black_4, null);
                else
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_blue_4, null);
            }
            else {
                if (colorscrtext == 1)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_green, null);
                else if (colorscrtext == 2)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_red, null);
                else if (colorscrtext == 3)
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_black, null);
                else
                    convertView = View.inflate(ctx, R.layout.list_item_with_checkbox_blue, null);
            }

            CheckBox listItemCheckbox = convertView.findViewById(R.id.list_view_item_checkbox);
            TextView listItemText = convertView.findViewById(R.id.list_view_item_text);
            // Sized in raw pixels; with dh at 68 the text is 54.4 px. This runs only for newly
            // inflated rows, so recycled rows keep the size they were given then.
            listItemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (dh*0.8));
            viewHolder = new ListViewItemViewHolder(convertView);
            viewHolder.setItemCheckbox(listItemCheckbox);
            viewHolder.setItemTextView(listItemText);

            // The tag lets a recycled row skip inflation and findViewById on later calls.
            convertView.setTag(viewHolder);
        }

        ListViewItemDTO listViewItemDto = listViewItemDtoList.get(itemIndex);

        // Set on every call, because a recycled row still shows the values of the item it
        // displayed before.
        viewHolder.getItemCheckbox().setChecked(listViewItemDto.isChecked());

        viewHolder.getItemTextView().setText(listViewItemDto.getItemText());

        return convertView;
    }
}
