/*
 * Shows a list of ColorItem entries as tinted floating action buttons and keeps at most one of
 * them marked selected. Each tap toggles the tapped item, clears all others, falls back to item 0
 * when none stays selected, and redraws every row. getSelectedItem applies the same item 0
 * fallback. Selection lives in the ColorItem objects themselves, so getSelectedItem reports
 * whatever the taps set.
 */
package com.prirotia.applock.activities.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prirotia.applock.R;
import com.prirotia.applock.model.ColorItem;

import java.util.ArrayList;

/**
 * Adapter class for displaying selectable colors
 */
public class ColorPickerAdapter extends ArrayAdapter<ColorItem> {

    public ColorPickerAdapter(Context context, ArrayList<ColorItem> items) {
        // This layout id is not used for rows, because getView is overridden and inflates
        // color_picker_item itself.
        super(context, R.layout.color_picker_dilaog, items);
    }


    /**
     * Returns the first selected item. If none is selected, it marks item 0 selected as a side
     * effect and returns that, so the adapter needs at least one item.
     */
    public ColorItem getSelectedItem() {
        ColorItem selectedItem = null;
        for (int i = 0; i < this.getCount(); i++) {
            if (getItem(i).isSelected()) {
                selectedItem = getItem(i);
                break;
            }
        }
        if (selectedItem == null) {
            this.getItem(0).setSelected(true);
            selectedItem = this.getItem(0);
        }
        return selectedItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ColorViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Rows are inflated once and then reused; the holder stored in the tag saves the
            // findViewById lookup on reuse.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_picker_item, null);
            viewHolder = new ColorViewHolder();
            viewHolder.colorButton = (FloatingActionButton) convertView.findViewById(R.id.color_item);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ColorViewHolder) convertView.getTag();

        // All four states map to the same color, so the button keeps the item's color whether it
        // is enabled, disabled, unchecked or pressed.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };
        int[] colors = new int[]{
                getItem(position).getColor(),
                getItem(position).getColor(),
                getItem(position).getColor(),
                getItem(position).getColor()
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        viewHolder.colorButton.setBackgroundTintList(colorStateList);
        if (getItem(position).isSelected())
            viewHolder.colorButton.setImageResource(R.drawable.icon);
        else
            viewHolder.colorButton.setImageResource(R.drawable.test);
        // A new listener is set on every bind, so a reused view always acts on the position it
        // currently shows.
        viewHolder.colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with item 2 selected: tapping item 2 clears it and the loop clears the
                // rest, so the fallback below selects item 0. Tapping item 3 instead leaves only
                // item 3 selected.
                getItem(position).setSelected(!getItem(position).isSelected());
                for (int i = 0; i < getCount(); i++) {
                    if (i != position) {
                        getItem(i).setSelected(false);
                    }
                }
                int selectedColor = -1;
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).isSelected()) {
                        selectedColor = getItem(i).getColor();
                        break;
                    }
                }
                // -1 marks that the search found no selected item; item 0 is then selected.
                if (selectedColor == -1) {
                    getItem(0).setSelected(true);
                    selectedColor = getItem(0).getColor();
                }

                // Redraws every row so the check icons follow the new selection.
                notifyDataSetChanged();
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    // View lookup cache
    static class ColorViewHolder {
        FloatingActionButton colorButton;
    }
}
