/*
 * Form helpers for trimming text fields when they lose focus, for field checks and for hiding the
 * soft keyboard. Each check shows a notification dialog with the given string resource and returns
 * false on failure. Callers that chain checks with && stop at the first failure and so show only
 * one error.
 */
package com.jalvonex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalvonex.android.adapter.SelectableSpinnerAdapter;
import com.jalvonex.android.application.JalvonexAndroid;

import java.util.regex.Pattern;

public class Validation
{
	/**
	 * Five or more characters; . does not match line breaks. So "abcd" fails, "abcde" passes, and
	 * any text containing a newline fails.
	 */
	public static final Pattern minLengthPattern = Pattern.compile("^.{5,}$");
	
	public static void addTrimOnFocusLost(final EditText editText)
	{
		// Sets the field's only focus listener, replacing any listener set before.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
			@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
				if(!hasFocus)
				{
					String trimmed = editText.getText().toString().trim();
					editText.setText(trimmed);
				}				
            }
        });
	}
	
	public static void addTrimOnFocusLostAll(EditText[] editTexts)
	{
		for(EditText editText : editTexts)
			addTrimOnFocusLost(editText);
	}
	
	public static boolean validateMatching(EditText text, EditText editTextWithMatch, Context c, int res)
	{
		boolean valid = true;
		
		// Exact, case-sensitive comparison of the two fields' text.
		if(!text.getText().toString().equals(editTextWithMatch.getText().toString()))
		{
			valid = false;
			String error = c.getResources().getString(res);
			DialogHelper.showNotificationText(error);
		}
		
		return valid;
	}
	
	public static boolean validateEditTextNotEmpty(EditText text, Context c, int res)
	{
		return validateNotEmpty(text.getText().toString(), c, res);
	}
	
	public static boolean validateTextHolderNotEmpty(SelectableSpinnerAdapter adapter, Context c, int res)
	{
		// Only whether something is selected matters; the two placeholder strings let
		// validateNotEmpty do the check and show the dialog.
		String selectedItem = adapter.getSelectedItem() == null ? "" : "ok";
		return validateNotEmpty(selectedItem, c, res);
	}
	
	public static boolean validateNotEmpty(String value, Context c, int res)
	{
		boolean valid = true;
		
		// Whitespace-only text counts as filled; only a zero-length string fails.
		if(value.isEmpty())
		{
			valid = false;
			String error = c.getResources().getString(res);
			DialogHelper.showNotificationText(error);
		}
		
		return valid;
	}
	
	public static boolean validateMinLength(EditText text, Context c, int res)
	{
		// matches() tests the whole text, not a prefix.
		boolean valid = minLengthPattern.matcher(text.getText()).matches();
		
		if(!valid)
		{
			String error = c.getResources().getString(res);
			DialogHelper.showNotificationText(error);
		}
		
		return valid;
	}
	
	public static boolean validateEmail(EditText text, Context c, int res)
	{
		boolean valid = Patterns.EMAIL_ADDRESS.matcher(text.getText()).matches();
		
		if(!valid)
		{
			String error = c.getResources().getString(res);
			DialogHelper.showNotificationText(error);
		}
		
		return valid;
	}
	
	public static boolean validateChecked(CheckBox checkBox, Context c, int res)
	{
		boolean valid = true;
		
		if(!checkBox.isChecked())
		{
			valid = false;
			
			String error = c.getResources().getString(res);
			DialogHelper.showNotificationText(error);
		}
		
		return valid;
	}
	
	public static void hideKeyboard()
	{
		Activity activity = JalvonexAndroid.getCurrentActivity();
		
		if (activity != null)
		{
			View view = activity.getCurrentFocus();
			
			if (view != null)
			{
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        // The focused view's token identifies the window; with no focused view the
		        // keyboard is left as it is.
		        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
