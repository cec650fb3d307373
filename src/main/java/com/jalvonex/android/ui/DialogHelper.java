/*
 * Builds and shows the app's custom notification and prompt dialogs over whichever activity
 * JalvonexAndroid reports as current. Callers describe a dialog with a DialogConfig and pass it to
 * showDialog, usually through the showNotification and showPrompt shortcuts. When there is no
 * current activity, or it is finishing, the config goes into the single static pendingDialog slot
 * instead. registerResumeCallback hooks onResumeDialog to the application's ready listener, so the
 * stored config is shown later and then cleared. A newer deferred config overwrites an older one,
 * so at most one waits.
 */
package com.jalvonex.android.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;

import java.util.Calendar;

public class DialogHelper
{
	/**
	 * Immutable description of one dialog: its layout type, message, button labels and the
	 * listeners run after a button dismisses it. A null label leaves the layout's own button text
	 * in place.
	 */
	public static class DialogConfig
	{
		private final DialogType type;
		private final String message;
		private final String okText;
		private final String cancelText;
		private final View.OnClickListener okListener;
		private final View.OnClickListener cancelListener;
		
		/**
		 * Single-button form: cancelText and cancelListener are null.
		 */
		public DialogConfig(DialogType type, String message, String okText, View.OnClickListener okListener)
		{
			this(type, message, okText, null, okListener, null);
		}
		
		public DialogConfig(final DialogType type, final String message, final String okText, final String cancelText,
				final View.OnClickListener okListener, final View.OnClickListener cancelListener)
		{
			this.type = type;
			this.message = message;
			this.okText = okText;
			this.cancelText = cancelText;
			this.okListener = okListener;
			this.cancelListener = cancelListener;
		}
		
		/**
		 * Resolves all three string resources at once through the application context, so each id
		 * must be valid even when the chosen layout has no cancel button.
		 */
		public DialogConfig(final DialogType type, final int messageRes, final int okTextRes, final int cancelTextRes,
				final View.OnClickListener okListener, final View.OnClickListener cancelListener)
		{	
			Context context = JalvonexAndroid.getAppContext();
			
			this.type = type;
			this.message = context.getResources().getString(messageRes);
			this.okText = context.getResources().getString(okTextRes);
			this.cancelText = context.getResources().getString(cancelTextRes);
			this.okListener = okListener;
			this.cancelListener = cancelListener;
		}
	}
	
	public enum DialogType { Notification, Prompt }
	
	/**
	 * Config waiting for an activity. showDialog writes it when it cannot show, and
	 * showPendingDialog reads it and clears it.
	 */
	private static DialogConfig pendingDialog;
	
	static void onResumeDialog()
	{
		showPendingDialog();
	}
	
	private static int getLayoutForType(DialogType dialogType)
	{
		int layout = 0;

		switch (dialogType)
		{
			case Notification:
				layout = R.layout.notification_dialog;
				break;
			case Prompt:
				layout = R.layout.prompt_dialog;
				break;
		}

		return layout;
	}
	
	/**
	 * When JalvonexAndroid invokes the listener registered here, any pending dialog is retried.
	 */
	public static void registerResumeCallback()
	{
		JalvonexAndroid.ReadyListener callback = new JalvonexAndroid.ReadyListener()
		{
			@Override
			public void onReady()
			{
				onResumeDialog();
			}
		};
		
		JalvonexAndroid.setReadyListener(callback);
	}
	
	private static void showPendingDialog()
	{
		if(pendingDialog != null)
		{
			// Cleared only once shown; if showDialog defers again, the config stays pending.
			if (DialogHelper.showDialog(pendingDialog) != null)
				pendingDialog = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void setupButton(View button, View.OnClickListener clickListener)
	{
		if (button != null)
		{
			// Captured once here, so the colours and drawables below come from the activity that
			// was current when the button was set up.
			final Context context = JalvonexAndroid.getCurrentActivity();

			button.setOnClickListener(clickListener);
			// Gives the button a pressed look by hand: white text on the selected drawable while
			// held, and black text on the normal drawable on release.
			button.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					TextView button = (TextView) v;

					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
							// setBackground exists only from API 16; older devices use the
							// deprecated setBackgroundDrawable.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								button.setBackground(ContextCompat.getDrawable(context, R.drawable.main_menu_button_solo_selected));
							else
								button.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.main_menu_button_solo_selected));
							break;
						case MotionEvent.ACTION_UP:
							
							button.setTextColor(ContextCompat.getColor(context, android.R.color.black));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								button.setBackground(ContextCompat.getDrawable(context, R.drawable.main_menu_button_solo));
							else
								button.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.main_menu_button_solo));
							
							// Returning true below consumes every touch event, so the view's
							// normal click handling never runs. This performClick is what fires
							// clickListener, once per release, even if the finger slid off the
							// button first.
							button.performClick();
							break;
					}

					return true;
				}
			});
		}
	}
	
	/**
	 * Opens the picker preset to today's date from the device calendar; month is zero-based, as
	 * both Calendar and DatePickerDialog expect.
	 */
	public static DatePickerDialog showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener)
	{
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		return showDatePickerAt(context, listener, year, month, day);
	}
	
	public static DatePickerDialog showDatePickerAt(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day)
	{
		DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);
		dialog.setTitle(context.getString(R.string.select_date));
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * Returns the shown dialog, or null when the config was deferred into pendingDialog.
	 */
	public static Dialog showDialog(DialogConfig dialogConfig)
	{
		final View.OnClickListener okListener = dialogConfig.okListener;
		final View.OnClickListener cancelListener = dialogConfig.cancelListener;
		final DialogConfig config = dialogConfig;
		final Dialog dialog;
		
		Activity activity = JalvonexAndroid.getCurrentActivity();
		
		// A finishing activity is deferred as well, so the dialog waits for the next activity
		// instead of being attached to one that is closing.
		if(activity != null && !activity.isFinishing())
		{
			dialog = new Dialog(activity);
			
			// Touches outside do not cancel; only back or an explicit cancel() reaches the
			// OnCancelListener below.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(getLayoutForType(dialogConfig.type));
			
			TextView title = (TextView)dialog.findViewById(R.id.title);
			Resources resources = activity.getResources();
			
			// The title is always the app name, whatever the config holds.
			title.setText(resources.getString(R.string.app_name));
			
			TextView message = (TextView)dialog.findViewById(R.id.message);
			message.setText(dialogConfig.message);
			
			TextView okButton = (TextView)dialog.findViewById(R.id.ok_button);
			
			if (dialogConfig.okText != null)
				okButton.setText(dialogConfig.okText);
			
			setupButton(okButton, new View.OnClickListener()
			{
				@Override
				public void onClick(View clickedView)
				{
					// Dismiss runs before the caller's listener, and dismiss does not fire the
					// OnCancelListener, so a button press runs exactly one listener.
					dialog.dismiss();

					if (okListener != null)
						okListener.onClick(clickedView);
				}
			});
			
			TextView cancelButton = (TextView)dialog.findViewById(R.id.cancel_button);

			// Only a layout that contains a cancel button gets one wired; otherwise cancelText and
			// cancelListener go unused.
			if (cancelButton != null)
			{
				if(dialogConfig.cancelText != null)
					cancelButton.setText(dialogConfig.cancelText);
				
				setupButton(cancelButton, new View.OnClickListener()
				{
					@Override
					public void onClick(View clickedView)
					{
						dialog.dismiss();

						if (cancelListener != null)
							cancelListener.onClick(clickedView);
					}
				});
			}
			
			// A cancel maps to the dialog's default answer: the OK listener for a Notification,
			// the cancel listener for a Prompt. The listener gets a null view here, so it must not
			// rely on its argument.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{  
				@Override  
			    public void onCancel(DialogInterface dialog) 
			    {
					switch (config.type)
					{
						case Notification:
							if(okListener != null)
								okListener.onClick(null);
							break;
						case Prompt:
							if(cancelListener != null)
								cancelListener.onClick(null);
							break;
					}
				}
			});
			
			dialog.show();
		}
		else
		{	
			dialog = null;
			DialogHelper.pendingDialog = dialogConfig;
		}
		
		return dialog;
	}
	
	public static Dialog showNotification(int message)
	{
		return showNotificationWithClick(message, null);
	}
	
	public static Dialog showNotificationText(String message)
	{
		return showNotificationTextWithClick(message, null);
	}
	
	/**
	 * The int argument is a string resource id, resolved against the application context before
	 * showing.
	 */
	public static Dialog showNotificationWithClick(int message, View.OnClickListener clickListener)
	{
		Resources resources = JalvonexAndroid.getAppContext().getResources();
		return showNotificationTextWithClick(resources.getString(message), clickListener);		
	}
	
	public static Dialog showNotificationTextWithClick(String message, View.OnClickListener clickListener)
	{
		return showDialog(new DialogConfig(DialogType.Notification, message, null, clickListener));
	}
	
	/**
	 * Passes null button texts, so the prompt keeps the labels from its layout.
	 */
	public static Dialog showPrompt(int message, View.OnClickListener okListener, View.OnClickListener cancelListener)
	{
		Resources resources = JalvonexAndroid.getAppContext().getResources();
		return showPromptText(resources.getString(message), null, null, okListener, cancelListener);
	}
	
	public static Dialog showPromptRes(int message, int okText, int cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener)
	{
		return showDialog(new DialogConfig(DialogType.Prompt, message, okText, cancelText, okListener, cancelListener));
	}
	
	public static Dialog showPromptText(String message, String okText, String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener)
	{
		return showDialog(new DialogConfig(DialogType.Prompt, message, okText, cancelText, okListener, cancelListener));
	}
	
}
