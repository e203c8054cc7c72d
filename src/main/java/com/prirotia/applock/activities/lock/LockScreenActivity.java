/*
 * Base lock screen that other screens build on: it shows which app is being locked, paints the
 * background and provides the ways to leave. onCreate registers closeReceiver and onDestroy
 * unregisters it, so the screen can be closed from outside while it exists. showLockedAppInfo
 * reads the launching intent and fills lockedPackage, which unlockAndExit then publishes through
 * AppMonitor.sharedLastLockedApp and a broadcast. applyBackground picks either the system
 * wallpaper or a stored theme colour and falls back to the colour when the wallpaper cannot be
 * read. Subclasses must set their content view before calling the view helpers, because every
 * helper looks its views up by id.
 */
package com.prirotia.applock.activities.lock;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.applock.Manifest;
import com.prirotia.applock.R;
import com.prirotia.applock.activities.BaseActivity;
import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.fragments.FaqDialogFragment;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.monitor.AppMonitor;
import com.prirotia.applock.utils.ViewCleaner;

public class LockScreenActivity extends BaseActivity
{
	/**
	 * Set only by showLockedAppInfo for a foreign app; it stays null when the screen guards this
	 * app itself, and unlockAndExit passes on whatever value it holds.
	 */
	protected String lockedPackage;

	/** The monitor sends CLOSE_LOCK_SCREEN when the locked app is no longer in front. */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Finishing here removes the lock screen; onDestroy then unregisters this same
			// receiver.
			finish();
		}
	};


	/**
	 * Shared by the wallpaper path and by onDestroy, which passes null to drop the image
	 * reference.
	 */
	private void applyBackgroundImage(final Drawable drawable)
	{
		try
		{
			final ImageView backView = (ImageView) findViewById(R.id.backgroun);
			backView.setImageDrawable(drawable);

		} catch (final Exception e)
		{
			e.getMessage();
		}
	}


	private void recycleViewTree(final View rootView)
	{
		ViewCleaner.cleanView(rootView);
	}


	/**
	 * Maps the stored SELECTED_THEME_ID to a colour: ids 1 to 15 select theme_color_N, while id 0
	 * and any id outside 0..15 keep light_blue. For example, id 7 gives theme_color_7 and id 16
	 * matches no case, so light_blue stays. The colour goes onto the same view that holds the
	 * wallpaper image.
	 */
	private void applyThemeColor()
	{
		final int selectedThemeId = AppSettings.getInstance(getApplicationContext()).getInt(
			"com.prirotia.applock.SELECTED_THEME_ID", 0);

		final View root = findViewById(R.id.backgroun);
		int color = getResources().getColor(R.color.light_blue);
		switch (selectedThemeId)
		{
			case 0:
				color = getResources().getColor(R.color.light_blue);
				break;

			case 1:
				color = getResources().getColor(R.color.theme_color_1);
				break;

			case 2:
				color = getResources().getColor(R.color.theme_color_2);
				break;

			case 3:
				color = getResources().getColor(R.color.theme_color_3);
				break;

			case 4:
				color = getResources().getColor(R.color.theme_color_4);
				break;

			case 5:
				color = getResources().getColor(R.color.theme_color_5);
				break;

			case 6:
				color = getResources().getColor(R.color.theme_color_6);
				break;

			case 7:
				color = getResources().getColor(R.color.theme_color_7);
				break;

			case 8:
				color = getResources().getColor(R.color.theme_color_8);
				break;

			case 9:
				color = getResources().getColor(R.color.theme_color_9);
				break;

			case 10:
				color = getResources().getColor(R.color.theme_color_10);
				break;

			case 11:
				color = getResources().getColor(R.color.theme_color_11);
				break;

			case 12:
				color = getResources().getColor(R.color.theme_color_12);
				break;

			case 13:
				color = getResources().getColor(R.color.theme_color_13);
				break;

			case 14:
				color = getResources().getColor(R.color.theme_color_14);
				break;

			case 15:
				color = getResources().getColor(R.color.theme_color_15);
				break;
		}
		root.setBackgroundColor(color);
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Passing the permission means only senders that hold Manifest.permission.BROADCAST reach
		// closeReceiver.
		registerReceiver(closeReceiver, new IntentFilter("com.prirotia.applock.CLOSE_LOCK_SCREEN"),
				Manifest.permission.BROADCAST, null);
	}


	protected void applyBackground()
	{
		// The default is true, so the wallpaper is shown until the user turns it off.
		final boolean systemWall = AppSettings.getInstance(getApplicationContext())
				.getBoolean("com.prirotia.applock.USE_SYSTEM_WALLPAPER", true);
		if (systemWall)
		{
			try
			{
				final Drawable drawable = WallpaperManager.getInstance(
					getApplicationContext()).getFastDrawable();
				applyBackgroundImage(drawable);
			} catch (final Exception e)
			{
				e.printStackTrace();
				// Any failure while reading the wallpaper leaves a plain theme colour in its place
				// instead of an empty background.
				applyThemeColor();
			}
		}
		else
		{
			applyThemeColor();
		}
	}


	protected void unlockAndExit()
	{
		// This is set before the broadcast goes out, so anything reacting to that broadcast
		// already sees the package.
		AppMonitor.sharedLastLockedApp = lockedPackage;
		// setPackage keeps the broadcast inside this app; the extra carries the package that
		// passed the test.
		final Intent intent = new Intent().setAction("com.prirotia.applock.applicationpassedtest")
				.setPackage(getPackageName())
				.putExtra("com.prirotia.applock.extra.package.name", lockedPackage);
		sendBroadcast(intent);
		finish();
		// Called straight after finish so the closing animation is skipped, then moveTaskToBack
		// sends the whole task behind.
		overridePendingTransition(0, 0);
		moveTaskToBack(true);
	}


	/** Leaves for the home screen, so the screen behind this one is not shown. */
	protected void goHome()
	{
		final Intent startMain = new Intent();
		startMain.setAction(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
		// Finishing after starting home keeps the lock screen from staying on the back stack.
		finish();
	}


	protected void returnToMain()
	{
		finish();
		final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// MainActivity opened from here gets no entry of its own in the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}


	protected void showLockedAppInfo()
	{
		final ImageView iconView = (ImageView) findViewById(R.id.app_icon_iv);
		final TextView lockedAppTextView = (TextView) findViewById(R.id.textView1);

		final String action = getIntent().getAction();
		// The app's own icon and name are shown when it was started from the launcher
		// (ACTION_MAIN), with the create-pattern action, or with EXTRA_LOCK_OWN_APP set to true.
		if (action != null
				&& (action.equalsIgnoreCase(Intent.ACTION_MAIN)
						|| action
								.equalsIgnoreCase("com.prirotia.applock.activities.LockPatternActivity.create_pattern") || getIntent()
						.getBooleanExtra(LockPatternActivity.EXTRA_LOCK_OWN_APP, false)))
		{
			iconView.setImageResource(R.drawable.icon);
    		lockedAppTextView.setText(R.string.app_name);
		}
		else
		{
			// When the package is not installed, NameNotFoundException leaves the default icon and
			// text, but lockedPackage still holds the name. A found app shows "<label>, <locked
			// text>" in white.
			lockedPackage = getIntent().getStringExtra(
				"com.prirotia.applock.activities.locked package name");
			try
			{
				final ApplicationInfo info = getApplicationContext()
						.getPackageManager().getApplicationInfo(lockedPackage,
							0);
				iconView.setImageDrawable(getApplicationContext()
						.getPackageManager().getApplicationIcon(info));
    			lockedAppTextView.setTextColor(Color.WHITE);
				lockedAppTextView.setText(info.loadLabel(getPackageManager())
						+ ", " + getString(R.string.locked));
			} catch (final PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

	}


	@Override
	public void onDestroy()
	{
		// The order is views first, then the image, then the receiver, and super last.
		final View rootView = findViewById(R.id.RootView);
		recycleViewTree(rootView);
		applyBackgroundImage(null);
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Only the FAQ item opens a dialog here; every item, this one included, still goes on to
		// super and returns its result.
		if (item.getItemId() == R.id.action_faq)
		{
			final FragmentManager fm = getSupportFragmentManager();
			final FaqDialogFragment faqDialog = new FaqDialogFragment();
			faqDialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.StyledIndicators);
			faqDialog.show(fm, "faqDialog");
		}
		return super.onOptionsItemSelected(item);
	}

}
