/*
 * Lets the user edit one relay: its name, switching time, picture type and behaviour after boot.
 * It also lists the access rights that are tied to this relay. mRelay must be set before the
 * layout is loaded, because afterViews reads it at once. The listeners in afterViews write the
 * type and boot settings into mRelay as they change. The finish button then copies the name and
 * switching time and sends the relay to HWServiceManager.updateRelay. The access list loads in two
 * steps: updateList fetches users, then updateListWithUser fetches this relay's access rights from
 * the same source and replaces the adapter contents. A deletion, or RESULT_OK from the
 * access-right detail screen, reloads the list.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelayDetailActivity extends BaseActivity {

    Relay mRelay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view of this activity is
        // inflated.
        setTheme(R.style.EKeyWithoutDividerTheme);
        super.onCreate(savedInstanceState);
        useActionBarFinishButtonOnly(getString(R.string.title_relaydetail),new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the name and switching time are copied here. The relay type and the boot
				// setting were already written into mRelay by the spinner listeners.
				mRelay.setName(mEdittext.getText().toString());
				// The seek bar counts tenths of a second, so progress 25 is stored as 2.5.
				mRelay.setSwitchTime(mSeekbar.getProgress()/10.0);

				HWServiceManager.getInstance().updateRelay(mRelay,new ResultVoidHandler(){
					
					@Override
					protected void onResult(Void arg0) {
						super.onResult(arg0);
						// Finishing with RESULT_OK and no data tells the calling screen that the
						// update succeeded.
						setResult(RESULT_OK, null);
						finish();
					};
					
					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						// handleBtError returns true when it dealt with the exception itself. Only
						// errors it does not handle go on to handleUnknownError.
						if(!handleBtError(ex)){
							handleUnknownError(ex);
						}
					};
				});
			}
		});
        
    }
    
    Spinner mSpinnerImg;

    ImageView mTxtUnderline; 

    SeekBar mSeekbar;

    TextView mTvPercent;
    EditText mEdittext;
    
    LinearLayout mLayoutHeader1;

    ListView mAccessList = null;
    TextView mTvText;
    Spinner mSpinnerZnR;

    private ArrayAdapter<String> mSpinnerListAdapter;
    private ArrayList<String> mSpinnerItems;
    LinearLayout mLayoutHeader2;
    
    private boolean isDoubleRelay(){
    	return mRelay.getRelayType() == Relay.RelayType.Double;
    }
    
    /**
     * If the device cannot be read from the database, this returns true, so the switching-time
     * settings stay visible.
     */
    private boolean isRelayModifyEnabled(){
    	try {
			return DatabaseManager.getInstance().getDevice().isRelayModifyEnabled();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "Could not load current device from Database",e);
			return true;
		}
    }

    /**
     * Reads mRelay and the view fields with no null checks. Both must be set before the layout is
     * loaded.
     */
    protected void afterViews() {

        // relay name
        mEdittext.setText(mRelay.getName());

        // hide settings for double relay and some devices
        if(isDoubleRelay() || !isRelayModifyEnabled()){
            // Both switching-time views and the boot-behaviour spinner are hidden together. Their
            // values are still written back, because the finish button always copies the seek bar
            // value.
            findViewById(R.id.layout_switching_time_header).setVisibility(View.GONE);
        	findViewById(R.id.layout_switching_time).setVisibility(View.GONE);
        	findViewById(R.id.activity_relay_detail_spinner_znr).setVisibility(View.GONE);
        }
        
        mTvText.setText(R.string.activity_relay_detail_message);

        // Converts seconds to tenths with a truncating cast. For example, 1.5 s gives 15, and 0.25
        // s gives 2.5, which becomes 2.
        mSeekbar.setProgress((int) (mRelay.getSwitchTime() * 10));
        mTvPercent.setText(mSeekbar.getProgress() / 10.0 + " s");

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Snaps the bar to multiples of 5. For example, 12 becomes 12/5 = 2.4, which
                // rounds to 2 and gives 10. A value of 7 rounds to 5, which is then written as 4.
                // Writing 4 fires this method again: 4/5 = 0.8 rounds to 1, giving 5 and then 4
                // again, so 4 stays put.
                int base = seekBar.getProgress();
                base = Math.round(base / 5.0f);

                // Setze Position mit Faktor 5!
                base = base * 5;
                seekBar.setProgress(base == 5 ? 4 : base);
                // Shows the snapped value in seconds. For example, progress 15 is shown as "1.5
                // s".
                mTvPercent.setText(mSeekbar.getProgress() / 10.0 + " s");
            }

        });
        

        ((TextView) mLayoutHeader1.findViewById(R.id.layout_header_txt)).setText(R.string.relaytime);
        ((TextView) mLayoutHeader2.findViewById(R.id.layout_header_txt)).setText(R.string.rights);

        //ADD SPINNER
        mSpinnerImg.setAdapter(new ImageSpinner(this,0,null));
        mSpinnerImg.setBackgroundResource(R.color.transparent); 
        // A double relay has no entry of its own in the picture spinner, so it preselects the Door
        // type.
        if(mRelay.getRelayType()==Relay.RelayType.Double){
        	mSpinnerImg.setSelection(Relay.RelayType.Door.getRelayTypeId());
        }else{
        	mSpinnerImg.setSelection(mRelay.getRelayType().getRelayTypeId());
        }
        mSpinnerImg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
				// The spinner position is used directly as the relay type id, so the adapter order
				// must match the type ids.
				mRelay.setRelayTypeById(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // ADD SPINNER
        mSpinnerItems = new ArrayList<String>();
        mSpinnerItems.add(getString(R.string.activity_relay_detail_pickermsg1));
        mSpinnerItems.add(getString(R.string.activity_relay_detail_pickermsg2));

        mSpinnerListAdapter = new ArrayAdapter<String>(this,
                R.layout.multiline_spinner_item, mSpinnerItems);
        mSpinnerListAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        mSpinnerZnR.setAdapter(mSpinnerListAdapter);
        
        // Index 0 means the relay is switched off after boot and index 1 means it is not. The
        // listener below uses the same mapping.
        if(mRelay.isSwitchedOffAfterBoot())
        	mSpinnerZnR.setSelection(0, true);
        else
        	mSpinnerZnR.setSelection(1, true);
        
        mSpinnerZnR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(position == 1){
                	mRelay.setSwitchedOffAfterBoot(false);
                }else{
                	mRelay.setSwitchedOffAfterBoot(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // The layout resource is 0 because getView always builds or reuses a CommonListCell itself
        // and never uses the adapter's default inflation.
        mAccessListAdapter = new ArrayAdapter<Access>(this, 0){
    		@Override
    		public View getView(final int position, View convertView, ViewGroup parent) {
    			
    			final Access access = getItem(position);
    			// An access with no user gets a placeholder User(0, "") stored on it, so the name
    			// and image calls below cannot hit null.
    			if(access.getUser()==null){
    				access.setUser(new User(0, ""));
    			}
    			
    			View.OnClickListener binListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The access right is deleted only when the user confirms with OK. Cancel
						// has no listener and just closes the dialog.
						Dialogs.showTextOnlyDialog(RelayDetailActivity.this,
								getString(R.string.warning), getString(R.string.warning_access_delete),
								getString(R.string.cancel), null, getString(R.string.ok),
								new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										deleteAccessRight(access);
									}
								});
					}
				};
				
				CommonListCell cell;
				// A recycled CommonListCell gets all its fields and the delete listener set again.
				// Any other or missing view is replaced by a new cell.
				if (convertView != null && convertView instanceof CommonListCell) {
					cell = (CommonListCell) convertView;
					cell.setText(access.getUser().getName());
					cell.setTitle(access.getFingerName());
					cell.setBmp(access.getUser().getImg());
					cell.setCustomDividerVisible(false);
					cell.setBinButtonListener(binListener);
				}else{
					cell = new CommonListCell(RelayDetailActivity.this, 
							access.getUser().getImg(),
							access.getFingerName(), 
							access.getUser().getName(),
							false, binListener);
				}
				// Called on both paths, so a reused cell and a new cell both reflect the values
				// just set.
				cell.inflate();
				return cell;
    		}	
		};

		mAccessList.setAdapter(mAccessListAdapter);
		updateList();

        mAccessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               openDetails(position);
            }
        });
        
        mEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Each time the field gains focus, this sets its input type, highlights the
                    // underline and moves the cursor to the end of the text.
                    setTextInputType(mEdittext);
                    mTxtUnderline.setBackgroundResource(R.drawable.textfield_search_selected);
                    mEdittext.setSelection(mEdittext.getText().length());
                }else{
                    mTxtUnderline.setBackgroundResource(R.drawable.textfield_search_default);
                }
            }
        });
        
    }
    
    /**
     * On success the list is reloaded. Bluetooth errors are tried first. An HWException of type
     * NotFound shows a "user not found" dialog, and other HWException types show nothing. Any
     * other exception goes to handleUnknownError.
     */
    private void deleteAccessRight(final Access pAccess){
		HWServiceManager.getInstance().deleteAccessRight(pAccess, new ResultVoidHandler() {
			
						
			@Override
		protected void onError(Exception ex) {
			super.onError(ex);
			
			if (!handleBtError(ex)) {
				if (ex instanceof HWException) {
					HWExceptionEnum errType = ((HWException) ex).getErrorType();
					
					if (errType == HWExceptionEnum.NotFound) {
							Dialogs.showTextOnlyDialog(RelayDetailActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
					}
				} else {
					handleUnknownError(ex);
				}
			}
		}
			
			@Override
			protected void onResult(Void result) {
				super.onResult(result);
				updateList();
			}
		});
	}

    void onButtonClick()
    {
        // Opens the access-right detail screen with this relay as the extra, instead of an
        // existing access.
        openDetails(mRelay);
    }
    
    private void updateList(){
    	// Requests users in Both mode. Each of the handler's two result callbacks starts an
    	// access-right fetch from its own source.
    	HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
			
			@Override
			protected void onError(Exception ex) {
				if (!handleBtError(ex)) {
					handleUnknownError(ex);
				}
			}
			
			@Override
			protected void onResult(List<User> result) {
				super.onResult(result);
	    	    
				// The mode is passed on, so access rights come from the same source as the users
				// they are matched against.
				updateListWithUser(result, HWService.ServiceRqMode.Bluetooth);
			}
			
			@Override
			protected void onDbResult(List<User> result) {
				super.onDbResult(result);
				updateListWithUser(result, HWService.ServiceRqMode.Database);
			}
		}, HWService.ServiceRqMode.Both);
    }
    
    private void updateListWithUser(final List<User> users, HWService.ServiceRqMode pMode){
    	HWServiceManager.getInstance().getAccessRightsByRelay(mRelay.getId(), new ResultListAccessHandler() {
			
			@Override
			protected void onError(Exception ex) {
				if (!handleBtError(ex)) {
					handleUnknownError(ex);
				}
			}
			
			@Override
			protected void onDbResult(List<Access> result) {
				setRelaysAndUserForAccess(result, users);
				updateAccessRights(result);
			}
			
			@Override
			protected void onResult(List<Access> result) {
				setRelaysAndUserForAccess(result, users);
				updateAccessRights(result);
			}
		}, pMode);
    }
    
    /**
     * Every access gets this relay. A user is attached only when its id equals the access's user
     * id, and if several users match, the last one wins. An access with no match keeps whatever
     * user it had, and getView fills a placeholder when that is null.
     */
    private void setRelaysAndUserForAccess(List<Access> accessRights, List<User> users){
    	for(Access access : accessRights){
			access.setRelay(mRelay);
			for(User myUser : users){
				if(access.getUserId() == myUser.getId()){
					access.setUser(myUser);
				}	    					
			}
		}
    }
    
    private void updateAccessRights(List<Access> accessRights){
    	// Turning off automatic notification lets clear and the adds run without a redraw after
    	// each step. The single notifyDataSetChanged call then updates the list once.
    	mAccessListAdapter.setNotifyOnChange(false);
		mAccessListAdapter.clear();
		for(Access access : accessRights){
			mAccessListAdapter.add(access);
		}
		mAccessListAdapter.notifyDataSetChanged();
		
		// list height sized to fit all rows
		mAccessList.getLayoutParams().height = Util.dpToPx(accessRights.size()*62);
		mAccessList.setVisibility(accessRights.size() <= 0 ? View.GONE : View.VISIBLE);
    }
    
    private void openDetails(Relay relay){
        Intent start = new Intent(this, AccessRightDetailActivity_.class);
        start.putExtra("at.bluesource.ekey.accessdetails_relay", relay);
        startActivityForResult(start, ACCESSRIGHT_DETAIL);
    }
    
    private void openDetails(int position){
        Intent start = new Intent(this, AccessRightDetailActivity_.class);
        // The request code is also passed as an extra, alongside the selected Access.
        start.putExtra("at.bluesource.ekey.accessdetails_access",mAccessListAdapter.getItem(position));
        start.putExtra("at.bluesource.ekey.accessdetails_requestcode",ACCESSRIGHT_DETAIL);
        startActivityForResult(start, ACCESSRIGHT_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Only ACCESSRIGHT_DETAIL with RESULT_OK reloads the list. Other codes and canceled
        // results change nothing.
        switch(requestCode) {
        	case ACCESSRIGHT_DETAIL:
        	if(resultCode == RESULT_OK){
                updateList();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * Request code shared by both openDetails methods and onActivityResult. Changing it here keeps
     * all three in step.
     */
    private final int ACCESSRIGHT_DETAIL = 3;

    private ArrayAdapter<Access> mAccessListAdapter;

}
