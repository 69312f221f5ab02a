/*
 * Base fragment that shares error handling and device login with its host activity, cached as a
 * BaseViewPagerActivity in onAttach. Errors pass through the Bluetooth handler, then the
 * incompatible-scanner case, then a timeout or generic report. login signs in with the bundled
 * serial number; on a NotCompatibleFingerScanner error it logs in again with an extra false
 * argument and, if that succeeds, repeats the normal login.
 */
package at.ekey.oem.gui.base;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

public abstract class BaseFragment extends Fragment {
	/**
	 * Set in onAttach; the cast throws if the host is not a BaseViewPagerActivity.
	 */
	BaseViewPagerActivity mActivity;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	mActivity = (BaseViewPagerActivity)activity;
    }

	protected boolean handleBtError(Exception ex) {
		return HWServiceManager.handleBtError(ex, mActivity);
	}
	
	protected void handleUnknownError(Exception ex) {
		if(ex instanceof TimeoutException) {
			Log.w(this.getClass().getName(), "Timeout detected in hanler", ex);
			// Uses getActivity() rather than mActivity, so the dialog goes to the current host.
			HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), getActivity());
		}
		else {
			ex.printStackTrace();
			HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), getActivity());
		}
	}
	
	protected void handleSQLError(SQLException ex) {
		DatabaseManager.handleSQLError(ex, mActivity);
	}
	
	protected void login() {
		// The result device is ignored; errors go to the Bluetooth handler first, then the
		// incompatible-scanner retry, and only then to handleUnknownError.
		HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
			
			@Override
			protected void onResult(BtDevice dev) {
				
			}
			
	  		@Override
	  		protected void onError(Exception ex) 	  			
	  		{
	  			super.onError(ex);
	  			if(!BaseFragment.this.handleBtError(ex)) 
	  			{
	  				if(!(ex instanceof HWException) || !BaseFragment.this.handleNotCompatibleFingerScannerError((HWException)ex))
	  				{
	  					BaseFragment.this.handleUnknownError(ex);
	  				}
	  			}
	  		}		
		});
	}
	
	protected boolean handleNotCompatibleFingerScannerError(HWException hwex) {
		if(hwex.getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner) {
			// Retries login with an extra false argument; on success it calls login() again from
			// the start.
			HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
				@Override
				protected void onResult(BtDevice dev) {
					BaseFragment.this.login();
				};
				
				@Override
				protected void onError(Exception ex) 	  			
				{
					super.onError(ex);
					if(!BaseFragment.this.handleBtError(ex)) 
					{
						// On a second incompatible-scanner error it shows the dialog and still
						// continues to handleUnknownError.
						if(ex instanceof HWException && ((HWException)ex).getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner) {
							Dialogs.showTextOnlyDialog(mActivity, getString(R.string.error), getString(R.string.dialog_textonly_message_notcompatiblefingerscanner), null, null, getString(R.string.ok), null);
						}
						BaseFragment.this.handleUnknownError(ex);
					}
				}	
			}, false);
			// Returns true as soon as the retry is issued, whatever its outcome.
			return true;
		}
		return false;
	}
	
	
}
