/*
 * Base screen that ties an activity to the shared Bluetooth manager, the progress indicator and
 * common error dialogs. onCreate fetches the manager singleton; each onResume resets the progress
 * helper, registers this activity as the manager's status and error listener, and records the
 * class name as the last activity in the default preferences. Send and answer callbacks start and
 * stop the progress indicator, and status changes become toasts. Exceptions are sorted into
 * timeout, access-denied, specific hardware cases or a generic error, each shown through a dialog.
 * It also offers action-bar layouts, keyboard helpers and input filters that restrict text to
 * ASCII or, on a Russian keyboard, to a Russian pattern. Subclasses must assign mProgressHelper
 * before onResume, because it is used without a null check.
 */
package at.ekey.oem.gui.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.common.ProgressHelper;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.bluetooth.OnBtErrorListener;
import at.ekey.oem.hwservice.bluetooth.OnBtStatusChangedListener;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseActivity extends PermissionActivity implements OnBtStatusChangedListener, OnBtErrorListener {
	/**
	 * Fetched in onCreate; because it is shared, the listeners set on it follow whichever activity
	 * resumed last.
	 */
	protected BluetoothManager mBtManager;
	/**
	 * Set by subclasses; reset on resume, stopped on pause, and started or stopped by
	 * onSendRequest and onReceiveAnswer.
	 */
	protected ProgressHelper mProgressHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBtManager = BluetoothManager.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared every time the screen returns to the foreground, before any new request can
		// start it.
		mProgressHelper.reset();
		
		// Registered again on every resume so that, with a shared manager, the screen in front is
		// the listener once more after another screen set itself.
		mBtManager.setOnBtStatusChangedListener(this);
		mBtManager.setOnBtErrorListener(this);

		// save activityName to preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the simple class name under "last_activity", for example
		// "BluetoothTestActivity_"; commit writes synchronously.
		editor.putString("last_activity", this.getClass().getSimpleName());
		editor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the indicator when leaving the foreground, so a pending request does not keep it
		// showing on the next screen.
		mProgressHelper.stopInProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	/**
	 * Replaces the title area with a logo-only custom view and hides the home icon.
	 */
	protected void useActionBarLogoOnly() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	
		getSupportActionBar().setCustomView(R.layout.actionbar_logo_only);
	}
	
	/**
	 * One flag turns the custom view, home icon, up arrow and home button on or off together; the
	 * title is set in both cases.
	 */
	protected void useActionBarLogoAndString(String title, boolean finishEnabled) {
		getSupportActionBar().setDisplayShowCustomEnabled(finishEnabled);
		getSupportActionBar().setDisplayShowHomeEnabled(finishEnabled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(finishEnabled);
		getSupportActionBar().setHomeButtonEnabled(finishEnabled);
		getSupportActionBar().setTitle(title);
	}

	public static void showKeyboard(Context c, View view) {
		InputMethodManager imm = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the view's window token, so the view must be attached to a window; flag 0 hides
		// without conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide
																// keyboard
	}
	
	/**
	 * Enables the up arrow and shows a finish-only custom view; the title appears both as the
	 * action-bar title and in the custom text.
	 */
	protected void useActionBarFinishButtonOnly(String title, View.OnClickListener listener) {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(title);
	
		getSupportActionBar().setCustomView(R.layout.actionbar_finish_only);
		
		LinearLayout layout = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_finish_only);
		// The listener is put on the whole container layout, so the entire custom area reacts to
		// taps.
		layout.setOnClickListener(listener);
		
		TextView txt = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_finish_only_text);
		txt.setText(title);
	}

	
	protected boolean handleBtError(Exception ex) {
		// Returns whether the Bluetooth error was handled, so callers can fall through to
		// handleUnknownError when it was not.
		return HWServiceManager.handleBtError(ex, this);
	}
	
	/**
	 * Checks in order: a timeout becomes a ConnectionTimeout error, AccessDenied shows the
	 * invalid-code dialog, other HWExceptions go to handleHardwareException, and anything left is
	 * printed and reported as a generic error.
	 */
	protected void handleUnknownError(Exception ex) {
		if(ex instanceof TimeoutException) {
			Log.w(this.getClass().getName(), "Timeout detected in handler", ex);
			HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), this);
		}
		else if(ex instanceof HWException && ((HWException)ex).getErrorType() == HWExceptionEnum.AccessDenied) {
			Dialogs.showTextOnlyDialog(this, getString(R.string.error), getString(R.string.dialog_textonly_message_invalidcode), null, null, getString(R.string.ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears app data on the current instance before createInstance replaces it,
					// then leaves demo mode and opens registration.
					HWServiceManager.getInstance().resetAppData();
					EkeyApplication.getApp().setDemoMode(false);
					HWServiceManager.createInstance();
					RegistrationActivity_.intent(getApplicationContext()).start();
				}
			});
		}
		else if(ex instanceof HWException && handleHardwareException((HWException)ex)) {
		}
		else {
			ex.printStackTrace();
			HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), this);
		}
	}
	
	/**
	 * Returns true only for the four types it shows a dialog for; any other type returns false.
	 */
	private boolean handleHardwareException(HWException hwex) {
		switch(hwex.getErrorType()) {
			case AccessProtected:
				Dialogs.showTextOnlyDialog(this, getString(R.string.error), getString(R.string.dialog_textonly_message_accessprotected), null, null, getString(R.string.ok), null);
				return true;
				
			case PairControlUnitFirst:
				Dialogs.showTextOnlyDialog(this, getString(R.string.error), getString(R.string.dialog_textonly_message_paircontrolunit), null, null, getString(R.string.ok), null);
				return true;
				
			case EnterCodeOnControlUnit:
				Dialogs.showTextOnlyDialog(this, getString(R.string.error), getString(R.string.dialog_textonly_message_entercodecontrolunit), null, null, getString(R.string.ok), null);
				return true;
				
			case NotCompatibleFingerScanner:
				Dialogs.showTextOnlyDialog(this, getString(R.string.error), getString(R.string.dialog_textonly_message_notcompatiblefingerscanner), null, null, getString(R.string.ok), null);
				return true;

			default:
				return false;
		}
	}
	
	protected void handleSQLError(SQLException ex) {
		DatabaseManager.handleSQLError(ex, this);
	}
	
	@Override
	public void onSendRequest() {
		// Every request shows the indicator until onReceiveAnswer stops it.
		mProgressHelper.startInProgress();
	}
	
	@Override
	public void onReceiveAnswer() {
		mProgressHelper.stopInProgress();
	}
	
	
	@Override
	public void onBluetoothError(Exception ex) { }

	@Override
	public void onStatusChanged(BluetoothState oldState, BluetoothState newState) {
		// For Disconnected the message depends on the old state: from Connecting it reports a
		// failed connection, from Searching that nothing was found, and from any other state, such
		// as Connected, a lost connection.
		if(newState == BluetoothState.Searching) {
			showToast(getString(R.string.bluetooth_conn_searching));
		}
		else if(newState == BluetoothState.Connecting) {
			showToast(getString(R.string.bluetooth_conn_connecting));
		}
		else if(newState == BluetoothState.Connected) {
			showToast(getString(R.string.bluetooth_conn_est));
		}
		else if(newState == BluetoothState.Disconnected) {
			if(oldState == BluetoothState.Connecting) {
				showToast(getString(R.string.bluetooth_conn_failed));
			}
			else if(oldState == BluetoothState.Searching) {
				showToast(getString(R.string.bluetooth_conn_notFound));
			}
			else {
				showToast(getString(R.string.bluetooth_conn_lost));
			}
		}
	}
	
	/**
	 * Toast.makeText must run on a thread with a looper; BluetoothTestActivity_ overrides this to
	 * post to its handler.
	 */
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks the system to let the user enable bluetooth, if the adapter exists and is disabled.
	 */
	@Override
	protected void showEnableBluetoothDialog() {
    	// getDefaultAdapter returns null on devices without Bluetooth, and then nothing is shown.
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        
        if(adapter != null && !adapter.isEnabled()){
        	try {
        		// Opens the system enable-Bluetooth prompt with startActivity, so no result comes
        		// back; a SecurityException from the launch is ignored and the method just
        		// returns.
        		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        	}
        	catch(SecurityException ex) {
        	}
        }	
	}
	
	public void setWithDividerTheme(CompanyEnum company) { }

	public void setWithoutDividerTheme(CompanyEnum company) { }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item finishes the screen, and the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	protected void setTextInputType(final EditText field){
		// Visible-password variation with no suggestions keeps keyboards from offering words.
		field.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		field.setFilters(new InputFilter[] {   
			  new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// The filter checks only the inserted source text; start, end and the existing
					// text are not used.
					return validateAscii(source, field);
				} } });
	}
	
	protected CharSequence validateAscii(CharSequence source,
			EditText field) {
		// The pattern is read and compiled on each edit; find() accepts the whole chunk if any
		// part of it matches, while returning "" drops the inserted text and shows the input
		// dialog.
		Matcher matcher = Pattern.compile(getString(R.string.ascii_regex))
				.matcher(source);
		if (matcher.find()) {
			return source;
		} else {
			showInputInfo(field);
		}
		return "";
	}
	
	/**
	 * The language of the IME subtype's locale string (such as "ru_RU") wins when a subtype
	 * exists. Otherwise the configuration locale is used.
	 */
	private Locale getKeyboardLanguage() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		InputMethodSubtype inputMethodSubtype  = inputMethodManager.getCurrentInputMethodSubtype();
		
		Locale locale = getResources().getConfiguration().locale;
        if (inputMethodSubtype != null) {
            // Keeps only the part before the first underscore, for example "ru_RU" becomes "ru".
            locale = new Locale(inputMethodSubtype.getLocale().split("_")[0]);
            Log.d("language: ", "inputMethodSubtype");
        }

		Log.d("language is", locale.getLanguage());
		return locale;  
	}
	
	/**
	 * Only changes the field when the keyboard language is Russian: it forces ASCII IME input,
	 * sets the same input type as setTextInputType and filters with russian_regex; otherwise the
	 * field is left as it was.
	 */
	protected void changeInputTypeIfRussian(final EditText field) {	 
		Locale locale = getKeyboardLanguage();
		
		int apiLevel = Build.VERSION.SDK_INT;

		// Compares against new Locale("ru").getLanguage() so both sides use the same normalized
		// language code.
		if (locale != null && locale.getLanguage().equals(new Locale("ru").getLanguage())) {
			
			Log.d("API Version is", "" + apiLevel);

			field.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
			field.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			field.setFilters(new InputFilter[] {   
				  new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						
						Matcher matcher = Pattern.compile(getString(R.string.russian_regex))
								.matcher(source);
						if (matcher.find()) {
							return source;
						} else {
							showInputInfo(field);
						}
						return "";
						} } });

			Log.d("language is", locale.getLanguage());	
		}
	}
	
	private void showInputInfo(final EditText field) {
		// The "change" button opens the system keyboard picker; cancel only restarts input on the
		// field.
		Dialogs.showTextOnlyDialog(this, getString(R.string.dialog_title_info), getString(R.string.input_warning_text), getString(R.string.change), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
				// Restarting input makes the field reconnect to the current input method after the
				// picker is shown.
				imm.restartInput(field);
			}
		}, getString(R.string.cancel), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.restartInput(field);
			}
		});
	}
	

}
