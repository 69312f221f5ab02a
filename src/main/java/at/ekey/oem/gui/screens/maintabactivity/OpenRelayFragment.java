/*
 * Shows the paired device's relays as a grid of cells, each with a slide control that opens the
 * relay and a tap that opens its detail screen. initGridView builds a fresh adapter and starts a
 * login by serial number and a relay request in Both mode, so database and device results each
 * refill the grid through addRelays. openRelay marks a cell open, sends the open command and flips
 * the cell back after the relay's switch time. Every hardware callback sends errors through the
 * same Bluetooth, access-denied and generic handlers, and an OK result from the detail screen
 * rebuilds the grid.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.webservice.WebService;

import java.util.List;

public class OpenRelayFragment extends BaseFragment
{
    /**
     * Request code for the detail screen; onActivityResult matches it so that only that screen's
     * RESULT_OK rebuilds the grid.
     */
    private final int RELAY_DETAIL = 1;

    /**
     * Set in onCreateView before initGridView, which needs it for setAdapter; openRelay also uses
     * it to post the delayed reset.
     */
    GridView mGridView = null;
    /**
     * Each initGridView call replaces this with a new adapter, and addRelays and openRelay act on
     * whichever adapter is current.
     */
    ArrayAdapter<OpenRelayItem> mGridAdapter = null;

    private void openDetails(Relay relay)
    {
        // The relay is handed over as an extra under this key, and putExtra needs it to be
        // Parcelable or Serializable.
        Intent intent = new Intent(getActivity(), RelayDetailActivity_.class);
        intent.putExtra("at.bluesource.ekey.relaydetail_relay", relay);
        startActivityForResult(intent, RELAY_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // a relay saved in its details is shown anew
        if (requestCode == RELAY_DETAIL && resultCode == Activity.RESULT_OK)
        {
            // Rebuilding also starts a fresh login and relay request, and every item comes back
            // closed.
            initGridView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_openrelay, null);
        mGridView = (GridView) view.findViewById(R.id.fragment_openrelay_gridview);
        // initGridView needs mGridView, so it runs after the lookup.
        initGridView();
        return view;
    }

    /**
     * OpenRelayFragment_ calls this once the view exists; it has no body because all setup happens
     * in onCreateView.
     */
    void afterViews()
    {
    }

    /**
     * This method encapsulates all the required UI configuration about the relay grid and its items.
     */
    private void initGridView()
    {
        // The adapter starts empty; addRelays fills it when relay results arrive.
        mGridAdapter = new ArrayAdapter<OpenRelayItem>(getActivity(), R.layout.cell_grid_openrelay)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final OpenRelayItem relayItem = getItem(position);

                // Cells are recycled, so a reused convertView still holds its old views, and every
                // field and listener below is set again for the current item.
                if (convertView == null)
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_grid_openrelay, null);
                }

                TextView txtName = (TextView) convertView.findViewById(R.id.cell_grid_openrelay_name);
                txtName.setText(relayItem.getRelay().getName());

                ImageView imgRelay = (ImageView) convertView.findViewById(R.id.cell_grid_openrelay_img);
                // set icon depending on relay type
                int iconId = 0;
                // MSL: set icons by position
                if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) ||
                        BundleSettings.getCompany() == CompanyEnum.MSL)
                {
                    // Icons here follow grid position, not relay type: positions 0, 1 and 2 get
                    // the open, permanently open and permanently locked icons, and any later
                    // position keeps iconId 0.
                    switch (position)
                    {
                        case 0:
                            iconId = R.drawable.icon_lock_open_1x;
                            break;
                        case 1:
                            iconId = R.drawable.icon_lock_open_permanent;
                            break;
                        case 2:
                            iconId = R.drawable.icon_lock_locked_permanent;
                            break;
                    }
                }
                else
                {
                    // Maps relay type to an icon: Double shares the door icon, and any other type,
                    // including null, gets the unused icon.
                    if (relayItem.getRelay().getRelayType() == Relay.RelayType.Alarm)
                    {
                        iconId = R.drawable.icon_alarm;
                    }
                    else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Door)
                    {
                        iconId = R.drawable.icon_door;
                    }
                    else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Garage)
                    {
                        iconId = R.drawable.icon_gate;
                    }
                    else if (relayItem.getRelay().getRelayType() == Relay.RelayType.Double)
                    {
                        iconId = R.drawable.icon_door;
                    }
                    else
                    {
                        iconId = R.drawable.icon_unused;
                    }
                }
                imgRelay.setImageResource(iconId);

                // The slide control: dragging to 95 or more triggers openRelay, and releasing
                // earlier snaps the bar back to 0 in onStopTrackingTouch.
                final SeekBar lockSeekBar = (SeekBar) convertView.findViewById(R.id.cell_grid_openrelay_lockseekleft);
                ImageView imgRight = (ImageView) convertView.findViewById(R.id.cell_grid_openrelay_lockimgright);

                // seekbar movement triggers action
                lockSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        //reset the position whenever stoped
                        lockSeekBar.setProgress(0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The reset inside this callback reports progress 0, which is below the
                        // threshold, so it does not fire again; fromUser is not checked, so
                        // progress set by code at 95 or more would also open the relay.
                        if (progress >= 95)
                        {
                            openRelay(relayItem);
                            //reset the position whenever stoped
                            lockSeekBar.setProgress(0);
                        }
                    }
                });

                // While open, the slider is hidden so the relay can't be triggered again until the
                // delayed reset in openRelay clears the flag.
                if (relayItem.isOpen())
                {
                    lockSeekBar.setVisibility(View.INVISIBLE);
                    imgRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_open));
                }
                else {
                    lockSeekBar.setVisibility(View.VISIBLE);
                    imgRight.setImageDrawable(getResources().getDrawable(R.drawable.icon_opened));
                }

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openDetails(relayItem.getRelay());
                    }
                });

                return convertView;
            }
        };

        // login, then enable the heartbeat depending on the FS version
        HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler()
        {
            @Override
            protected void onResult(BtDevice result)
            {
                //check heartbeat required for specific FS version
                int fsVersion = Integer.parseInt(BundleSettings.getFsFirmwareVersion());
                // The heartbeat is enabled only when the parsed firmware version is at least
                // 6150000, e.g. 6150000 enables it and 6149999 does not; a non-numeric setting
                // makes parseInt throw NumberFormatException.
                BluetoothManager.getInstance().setHeartbeatEnabled(fsVersion >= 6150000);

                //start the heartbeat after login
                BluetoothManager.getInstance().startHeartBeat();
                // The device returned by login is passed on to the firmware version query.
                WebService.getInstance().getFirmwareVersions(result);
            }

            @Override
            protected void onError(Exception exception)
            {
                // After the base handler runs, handleBtError gets the first chance; if it does not
                // take the error, AccessDenied shows the invalid-code dialog and anything else
                // goes to handleUnknownError. The relay and open handlers below use the same
                // chain.
                super.onError(exception);
                if (!handleBtError(exception))
                {
                    if (exception instanceof HWException && ((HWException)exception).getErrorType() == HWExceptionEnum.AccessDenied)
                        handleAccessDeniedError();
                    else
                        handleUnknownError(exception);
                }
            }
        });

        // fetch relays
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler()
        {
            @Override
            protected void onError(Exception exception)
            {
                super.onError(exception);
                if (!handleBtError(exception))
                {
                    if (exception instanceof HWException && ((HWException)exception).getErrorType() == HWExceptionEnum.AccessDenied)
                        handleAccessDeniedError();
                    else
                        handleUnknownError(exception);
                }
            }

            @Override
            protected void onResult(List<Relay> result)
            {
                super.onResult(result);
                addRelays(result);
            }

            @Override
            protected void onDbResult(List<Relay> result)
            {
                super.onDbResult(result);
                // Database and device results both replace the grid, because addRelays clears it
                // first, so whichever arrives later is what stays shown.
                addRelays(result);
            }
        }, HWService.ServiceRqMode.Both);

        // The adapter is set at once, so results that arrive later appear through
        // notifyDataSetChanged on it.
        mGridView.setAdapter(mGridAdapter);
    }

    private void addRelays(List<Relay> relays)
    {
        // Clearing first keeps repeated calls from duplicating cells.
        mGridAdapter.clear();

        for (Relay relay : relays)
        {
            // Relays with id 14 are left out of the grid, and all others start closed.
            if (relay.getId() != 14)
                mGridAdapter.add(new OpenRelayItem(relay, false));
        }
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * After triggering this method, the relay item will be marked as open; after the switch time of
     * this relay it will be marked as closed again.
     */
    private void openRelay(final OpenRelayItem relayItem)
    {
        // The item is marked open before the command is sent, so the slider disappears at once.
        relayItem.setOpen(true);
        mGridAdapter.notifyDataSetChanged();

        // Errors are reported through the shared chain but do not change the open flag, which only
        // the delayed task below clears.
        HWServiceManager.getInstance().openRelay(relayItem.getRelay().getId(), new ResultVoidHandler()
        {
            @Override
            protected void onError(Exception exception)
            {
                super.onError(exception);
                if (!handleBtError(exception))
                {
                    if (exception instanceof HWException && ((HWException)exception).getErrorType() == HWExceptionEnum.AccessDenied)
                        handleAccessDeniedError();
                    else
                        handleUnknownError(exception);
                }
            }
        });

        // The switch time is scaled by 1000 and truncated, e.g. 2.5 gives 2500 and 0.0005 gives 0.
        long timeToWait = (long)(relayItem.getRelay().getSwitchTime()*1000.0); // milisecond values
        // Posted through the grid view, the reset runs on the UI thread after the delay and clears
        // the item captured here, whether or not the relay command succeeded.
        mGridView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                relayItem.setOpen(false);
                mGridAdapter.notifyDataSetChanged();
            }
        }, timeToWait);
    }

    /**
     * Shows an error dialog whose OK button resets stored app data, turns off demo mode, creates a
     * new HWServiceManager instance and opens registration.
     */
    private void handleAccessDeniedError()
    {
        Dialogs.showTextOnlyDialog(getActivity(),
                getString(R.string.error),
                getString(R.string.dialog_textonly_message_invalidcode),
                null,
                null,
                getString(R.string.ok),
                new View.OnClickListener(){@Override public void onClick(View v) {

                    // Data is reset through the current instance before createInstance replaces
                    // it.
                    HWServiceManager.getInstance().resetAppData();

                    EkeyApplication.getApp().setDemoMode(false);
                    HWServiceManager.createInstance();
                    RegistrationActivity_.intent(getActivity()).start();
                }});
    }
}
