/*
 * Lists plain strings, one per row, and highlights the row whose position matches selectedIndex
 * with blue text on a tinted background.
 */
package com.lb.meter.gauge;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydavia.app.R;

public class TextListAdapter extends BaseAdapter {
    String[] items;
    LayoutInflater inflater;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public TextListAdapter(Context context, String[] data) {
        this.items = data;
        inflater = LayoutInflater.from(context);
    }
	
	/**
	 * Only stores the index; rows show the change the next time getView runs for them.
	 */
	public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return items.length;
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the string at it.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.textview);
			viewHolder.container = (LinearLayout) view.findViewById(R.id.colorlayout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
		
		// Both branches set text and background colour because row views are reused, so a view
		// once highlighted would otherwise keep its colours at another position.
		if (selectedIndex == position) {
            viewHolder.textView.setTextColor(Color.BLUE);
			viewHolder.container.setBackgroundColor(Color.rgb(190, 200, 150));
        } else {
            viewHolder.textView.setTextColor(Color.BLACK);
			// 0x000000 has zero alpha, so the unselected background is transparent rather than
			// black.
			viewHolder.container.setBackgroundColor(0x000000);
        }
		
		viewHolder.textView.setText(items[position]);

        return view;
    }
 
    public static class ViewHolder {
        public TextView textView;
        public LinearLayout container;
    }
}
