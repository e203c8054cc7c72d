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
import com.prirotia.applock.model.AppSelection;
import com.prirotia.applock.model.AppSettings;

import java.util.ArrayList;

public class ColorPickerDialog extends DialogFragment
{
	private ColorPickerAdapter colorAdapter;
	private ArrayList<AppSelection>					colorItems;


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		colorItems = new ArrayList<AppSelection>();
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_0), 0));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_1), 1));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_2), 2));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_3), 3));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_4), 4));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_5), 5));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_6), 6));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_7), 7));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_8), 8));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_9), 9));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_10), 10));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_11), 11));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_12), 12));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_13), 13));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_14), 14));
		colorItems.add(new AppSelection(getResources().getColor(R.color.theme_color_15), 15));

		final int index = AppSettings.getInstance(getActivity().getApplicationContext()).getInt(
			"com.prirotia.applock.SELECTED_THEME_ID", 0);
		for (final AppSelection app : colorItems)
		{
			if (app.getTotal() == index)
			{
				app.setSelected(true);
			}
		}
	}


	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final View title = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dilaog, null);
		final GridView gridView = (GridView) title.findViewById(R.id.colors_picker_grid);
		colorAdapter = new ColorPickerAdapter(getActivity(), colorItems);
		gridView.setAdapter(colorAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(title)
				.setTitle("Pick a color")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int blance)
					{
						final AppSelection selected = colorAdapter.getSelectedItem();
						AppSettings.getInstance(getActivity()).putInt(
							"com.prirotia.applock.SELECTED_THEME_COLOR",
							selected.getIndex());
						AppSettings.getInstance(getActivity()).putInt(
							"com.prirotia.applock.SELECTED_THEME_ID",
							selected.getTotal());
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
