/*
 * DialogFragment that lets the user pick one of sixteen theme colours from a grid. onCreate builds
 * the ColorItem list, pairing each theme_color_N with id N, and marks the item whose id matches
 * the stored SELECTED_THEME_ID. onCreateDialog wraps that list in a ColorPickerAdapter. On OK it
 * saves the chosen colour and id and restarts MainActivity so the new theme is drawn. Retaining
 * the instance keeps the list and its selection across configuration changes.
 */
package com.prirotia.applock.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.adapters.ColorPickerAdapter;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.ColorItem;

import java.util.ArrayList;

public class ColorPickerDialog extends DialogFragment
{
	private ColorPickerAdapter colorAdapter;
	/**
	 * Built once in onCreate; with retained instances it survives rotation while the dialog itself
	 * is recreated.
	 */
	private ArrayList<ColorItem>					colorItems;


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		colorItems = new ArrayList<ColorItem>();
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_0), 0));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_1), 1));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_2), 2));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_3), 3));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_4), 4));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_5), 5));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_6), 6));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_7), 7));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_8), 8));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_9), 9));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_10), 10));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_11), 11));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_12), 12));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_13), 13));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_14), 14));
		colorItems.add(new ColorItem(getResources().getColor(R.color.theme_color_15), 15));

		// Defaults to 0, so the first colour is marked when nothing is stored; a stored id outside
		// 0..15 leaves no item marked.
		final int selectedThemeId = AppSettings.getInstance(getActivity().getApplicationContext()).getInt(
			"com.prirotia.applock.SELECTED_THEME_ID", 0);
		for (final ColorItem colorItem : colorItems)
		{
			if (colorItem.getThemeId() == selectedThemeId)
			{
				colorItem.setSelected(true);
			}
		}
	}


	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dilaog, null);
		final GridView gridView = (GridView) view.findViewById(R.id.colors_picker_grid);
		colorAdapter = new ColorPickerAdapter(getActivity(), colorItems);
		gridView.setAdapter(colorAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
				.setTitle("Pick a color")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// The adapter decides which item counts as selected; both values are
						// written, and the id is the key the lock screen reads to choose its
						// colour.
						final ColorItem selected = colorAdapter.getSelectedItem();
						AppSettings.getInstance(getActivity()).putInt(
							"com.prirotia.applock.SELECTED_THEME_COLOR",
							selected.getColor());
						AppSettings.getInstance(getActivity()).putInt(
							"com.prirotia.applock.SELECTED_THEME_ID",
							selected.getThemeId());
						// Finishing the host activity and starting MainActivity with CLEAR_TOP
						// rebuilds the screen with the new theme.
						final Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().finish();
						startActivity(intent);
					}
				}).create();

		dialog.setInverseBackgroundForced(true);
		dialog.show();
		return dialog;
	}
}
