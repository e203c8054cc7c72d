/*
 * Screen for setting the first numeric password, reusing the lock screen's background and
 * navigation helpers. Its own keypad buttons route through onClick, and each digit goes to
 * whichever of the two fields has focus. The soft keyboard is held back twice: hideSoftInput turns
 * it off per field, and the touch listeners blank the input type while a touch is handled. OK
 * requires both entries to be at least 4 characters and equal, then stores the password in
 * AppSettings and closes. Back goes to the home screen.
 */
package com.prirotia.applock.activities.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.lock.LockScreenActivity;
import com.prirotia.applock.model.AppSettings;

import java.lang.reflect.Method;

public class SetFirstPasswordActivity extends LockScreenActivity implements
		View.OnClickListener
{
	private TextView firstPasswordField;
	private TextView confirmPasswordField;


	/**
	 * From API 21 the call is made directly; older versions look the method up by reflection, and
	 * any failure is ignored, so the touch listeners are what keep the keyboard away there.
	 */
	private void hideSoftInput(final TextView field)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			field.setShowSoftInputOnFocus(false);
		}
		else
		{
			try
			{
				final Method method = EditText.class.getMethod(
					"setShowSoftInputOnFocus", new Class[]
					{
						boolean.class
					});
				method.setAccessible(true);
				method.invoke(field, false);
			} catch (final Exception e1)
			{
			}
		}
	}


	/**
	 * Only the focused field grows, so "12" plus "3" gives "123"; with neither field focused the
	 * press does nothing.
	 */
	private void appendDigit(final String c)
	{
		if (firstPasswordField.isFocused())
		{
			firstPasswordField.setText(firstPasswordField.getText().toString() + c);
		}
		else if (confirmPasswordField.isFocused())
		{
			confirmPasswordField.setText(confirmPasswordField.getText().toString() + c);
		}
	}


	private void clearFocusedField()
	{
		if (firstPasswordField.isFocused())
		{
			firstPasswordField.setText("");
		}
		else if (confirmPasswordField.isFocused())
		{
			confirmPasswordField.setText("");
		}
	}


	/**
	 * Back leaves for home instead of showing the screen behind, so setup cannot be skipped this
	 * way.
	 */
	@Override
	public void onBackPressed()
	{
		goHome();
	}


	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.but1:
				appendDigit("1");
				break;

			case R.id.but2:
				appendDigit("2");
				break;

			case R.id.but3:
				appendDigit("3");
				break;

			case R.id.but4:
				appendDigit("4");
				break;

			case R.id.but5:
				appendDigit("5");
				break;

			case R.id.but6:
				appendDigit("6");
				break;

			case R.id.but7:
				appendDigit("7");
				break;

			case R.id.but8:
				appendDigit("8");
				break;

			case R.id.but9:
				appendDigit("9");
				break;

			case R.id.clear:
				clearFocusedField();
				break;

			case R.id.zero:
				appendDigit("0");
				break;

			case R.id.ok:
				// All three checks always run, so each field shows its own error at the same time.
				boolean firstPasswordValid = true;
				boolean confirmPasswordValid = true;
				boolean passwordsIdentical = true;

				if (firstPasswordField.getText().toString().length() < 4)
				{
					firstPasswordField.setError(getText(R.string.enter_valid_pass));
					firstPasswordValid = false;
				}
				else
				{
					firstPasswordField.setError(null);
				}

				if (confirmPasswordField.getText().toString().length() < 4)
				{
					confirmPasswordField.setError(getText(R.string.enter_valid_pass));
					confirmPasswordValid = false;
				}
				else
				{
					confirmPasswordField.setError(null);
				}

				// This check runs after the length check and writes to the same field. A mismatch
				// replaces a length error: confirm "12" against "1234" ends with the not-identical
				// message. A match clears it: both set to "12" leaves only the first field
				// flagged.
				if (!confirmPasswordField.getText().toString()
						.equalsIgnoreCase(firstPasswordField.getText().toString()))
				{
					confirmPasswordField.setError(getText(R.string.pass_not_identical));
					passwordsIdentical = false;
				}
				else
				{
					confirmPasswordField.setError(null);
				}

				// Nothing is stored unless all three flags stayed true.
				if (passwordsIdentical && firstPasswordValid && confirmPasswordValid)
				{
					finish();
					AppSettings.getInstance(this).putString(
						"com.prirotia.applock.password",
						firstPasswordField.getText().toString());
					overridePendingTransition(0, 0);
					
					// Only a launch with ACTION_MAIN goes on to MainActivity; otherwise closing
					// returns to whatever started this screen.
					if (getIntent().getAction() != null
							&& getIntent().getAction().equalsIgnoreCase(Intent.ACTION_MAIN))
					{
						finish();
						final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						startActivity(intent);
					}
				}
		}
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_password);

		firstPasswordField = (TextView) findViewById(R.id.passowrd1);
		confirmPasswordField = (TextView) findViewById(R.id.passowrd);

		// The view still handles the touch for focus and cursor placement, but with TYPE_NULL set
		// during that call no keyboard is requested.
		firstPasswordField.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				final int inType = firstPasswordField.getInputType(); // backup
															// the input
															// type
				firstPasswordField.setInputType(InputType.TYPE_NULL); // disable
																// soft
																// input
				firstPasswordField.onTouchEvent(event); // let the view handle the touch
				firstPasswordField.setInputType(inType); // restore input type
				return true; // consume touch event
			}
		});

		confirmPasswordField.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				final int inType = confirmPasswordField.getInputType(); // backup
																// the input
																// type
				confirmPasswordField.setInputType(InputType.TYPE_NULL); // disable
																// soft
																// input
				confirmPasswordField.onTouchEvent(event); // let the view handle the touch
				confirmPasswordField.setInputType(inType); // restore input type
				return true; // consume touch event
			}
		});
		hideSoftInput(firstPasswordField);
		hideSoftInput(confirmPasswordField);
		// Called after setContentView because applyBackground looks up the background view by id.
		applyBackground();
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Returning true without inflating anything gives this screen an empty options menu.
		return true;
	}


	@Override
	public void onDestroy()
	{
		// Delegates wholly to LockScreenActivity, which recycles the views and unregisters the
		// close receiver.
		super.onDestroy();
	}

}
