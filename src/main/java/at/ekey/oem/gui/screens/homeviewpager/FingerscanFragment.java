/*
 * Shows a settings list for the connected fingerscanner device. onCreate reads the stored device
 * from the database and fills an adapter with FScannerInfoItem rows: app version, scanner and
 * controller serial and software, an optional Bluetooth switch, LED brightness, optional firmware
 * updates and the privacy policy. afterViews then binds that adapter to mList once the view
 * exists. Each row is itself the LinearLayout the adapter returns and builds its cell lazily in
 * inflate(). Depending on its type, a row queries the device through HWServiceManager and writes
 * changes back through mDevice, which all rows share. A firmware row runs a confirm dialog, a web
 * download, a transfer to the device and a timed finish, all on one progress bar.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareUpdate;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.Util;
import at.ekey.oem.webservice.WebService;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the list rows in mListAdapter from onCreate on; mList must be assigned before afterViews
 * runs, because afterViews only sets the adapter on it.
 */
public class FingerscanFragment extends BaseFragment {
    private static final String LOG_TAG = "FingerscanFragment";
    /**
     * Package-private so that FingerscanFragment_ can assign it from the inflated layout before it
     * calls afterViews.
     */
    ListView mList;
    private ArrayAdapter<FScannerInfoItem> mListAdapter;
    /**
     * Device record loaded in onCreate. Rows read its state and write brightness and Bluetooth
     * changes into it before sending it through HWServiceManager. It stays null if the database
     * read throws, and then no rows are added.
     */
    private BtDevice mDevice = null;

    public FingerscanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Resource id 0 is passed because getView is overridden and returns the item view itself,
        // so ArrayAdapter never inflates a resource of its own.
        mListAdapter = new ArrayAdapter<FScannerInfoItem>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FScannerInfoItem item = getItem(position);
                // convertView is never used. inflate() builds the cell layout into the item the
                // first time its row is shown.
                if (item.getChildCount() == 0)
                    item.inflate();
                // Horizontal padding of 15 dp is set again each time the row is shown; vertical
                // padding is left at zero.
                item.setPadding(Util.dpToPx(15), 0, Util.dpToPx(15), 0);
                return item;
            }

            // A row is enabled for list selection only while the row view itself reports
            // clickable.
            public boolean isEnabled(int position) {
                return getItem(position).isClickable();
            }
        };

        try {
            // If this read throws SQLException, control jumps to the catch and the adapter stays
            // empty.
            mDevice = DatabaseManager.getInstance().getDevice();

            String title;
            // Both values start as "0", which is what the scanner row shows when a MicroPlus
            // device has no external scanner data.
            String serialNumber = "0";
            String swVersion = "0";

            // Looks up the app's own package, so NameNotFoundException is only a formal case here;
            // if it is thrown, no rows are added.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            mListAdapter.add(
                    new FScannerInfoItem(getActivity(), getString(R.string.app_version_txt, version), "", FScannerInfoItemType.Version)
            );

            // Three cases. A MicroPlus device with both external values set shows those values. A
            // MicroPlus device with both external values null keeps "0"/"0". Any other device,
            // including a MicroPlus with only one external value set, shows its own
            // getSerialNumber and getSwVersion.
            if (mDevice.isMicroPlus() && mDevice.getExtFSSerialNumber() != null && mDevice.getExtFSSwVersion() != null) {
                serialNumber = mDevice.getExtFSSerialNumber();
                swVersion = mDevice.getExtFSSwVersion();
            } else if (mDevice.isMicroPlus() && mDevice.getExtFSSerialNumber() == null && mDevice.getExtFSSwVersion() == null) {
                // no external fingerscanner info: show "0"
            } else {
                serialNumber = mDevice.getSerialNumber();
                swVersion = mDevice.getSwVersion();
            }
            // fingerscanner serial and software
            mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_fingerscanner_title), getString(R.string.fingerscanner_fingerscanner_txt, serialNumber, swVersion), FScannerInfoItemType.Text ));

            // control serial
            serialNumber = null;
            // serialNumber was reset to null, so the controller row is added only when a serial is
            // found. On a non-MicroPlus device, a device serial equal to "0" counts as none; for
            // example, a serial of "0" with version "2" adds no row.
            if (mDevice.isMicroPlus()) {
                serialNumber = mDevice.getSerialNumber();
                swVersion = mDevice.getSwVersion();
            } else {
                if (!mDevice.getDeviceSerialNumber().equals("0"))
                    serialNumber = mDevice.getDeviceSerialNumber();
                swVersion = mDevice.getDeviceSwVersion();
            }
            // control serial
            if (swVersion != null && serialNumber != null)
                mListAdapter.add(new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_controller_title), getString(R.string.fingerscanner_controller_txt, serialNumber, swVersion), FScannerInfoItemType.Text));

            // bluetooth on/off
            String txtDesc = getString(R.string.fingerscanner_bluetooth_settings_description_txt);
            // The Bluetooth row is offered only when the stored record says the firmware supports
            // invisibility; inflate checks this again against live device status.
            if (mDevice.isBtInvisibilitySupportedByFW())
                mListAdapter.add(
                        new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_bluetooth_settings_title), txtDesc, FScannerInfoItemType.Bluetooth)
                );

            // The brightness row is always added, after the Bluetooth row and before any firmware
            // rows.
            mListAdapter.add(
                    new FScannerInfoItem(getActivity(), getString(R.string.fingerscanner_led_title), "", FScannerInfoItemType.Brightness)
            );

            // is a firmware update available
            int availableFirmware = BundleSettings.isFirmwareAvailable(getActivity());
            // A value of 2 or 3 adds the scanner firmware row, but only for non-MicroPlus devices.
            // A value of 1 or 3 adds the control-unit row. For example, 3 on a non-MicroPlus
            // device adds both, scanner first, while 3 on a MicroPlus device adds only the
            // control-unit row.
            if (availableFirmware > 0) {
                if ((availableFirmware == 3 || availableFirmware == 2) && !mDevice.isMicroPlus()) {
                    // fscanner
                    title = getString(R.string.fingerscanner_firmware_title_FS);
                    mListAdapter.add(new FScannerInfoItem(getActivity(), title, getString(R.string.fingerscanner_firmware_update_FS, BundleSettings.getFirmwareSettings(getActivity()).versionNumberFS().get()), FScannerInfoItemType.FirmwareFS));
                }
                if (availableFirmware == 3 || availableFirmware == 1) {
                    title = getString(R.string.fingerscanner_firmware_title_SE);
                    mListAdapter.add(new FScannerInfoItem(getActivity(), title, getString(R.string.fingerscanner_firmware_update_SE, BundleSettings.getFirmwareSettings(getActivity()).versionNumberSE().get()), FScannerInfoItemType.FirmwareSE));
                }
            }

            // PRIVACY POLICY
            mListAdapter.add(
                    new FScannerInfoItem(
                            getActivity(),
                            getString(R.string.privacy_policy_title),
                            getString(R.string.privacy_policy_button_text),
                            FScannerInfoItemType.Policy
                    )
            );
        } catch (SQLException e) {
            // Both failures are only printed; rows added before the failing call stay in the
            // adapter, so the list can be partly filled.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from FingerscanFragment_ after mList is found in the created view; the adapter
     * already holds every row built in onCreate.
     */
    protected void afterViews() {
        mList.setAdapter(mListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the hosting activity and is reported as
        // handled.
        getActivity().finish();
        return true;
    }

    /**
     * Selects what inflate() builds for a row; any type without its own case falls through to the
     * Text handling.
     */
    public enum FScannerInfoItemType {Version, Text, Brightness, FirmwareSE, FirmwareFS, Bluetooth, Policy}

    //hw info list item
    class FScannerInfoItem extends LinearLayout implements View.OnClickListener {
        /**
         * Display strings and type come from the constructor; the firmware fields below are filled
         * by initialiseButton.
         */
        private FScannerInfoItemType type;
        private String title;
        private String text;
        /**
         * inflate sets this first to a BundleSettings firmware type constant so initialiseButton
         * can pick a branch. initialiseButton then overwrites it with the stored type, and that
         * stored value is what is passed to updateFirmware and compared after the update finishes.
         */
        private int firmwareType;
        private String dialogTitle;
        private String deviceSerial;
        private String dialogMessage;
        private String firmwareVersion;
        private List<ToggleButton> btnList;
        private Button btnFirmware;
        /**
         * Context the row was built with; used to show the confirm and progress dialogs.
         */
        private Context context;

        /**
         * Only stores values; no child views exist until inflate() is called by the adapter.
         */
        FScannerInfoItem(Context context, String title, String text, FScannerInfoItemType type) {
            super(context);
            this.title = title;
            this.text = text;
            this.type = type;
            this.context = context;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getFirmwareType() {
            return firmwareType;
        }

        public void setFirmwareType(int firmwareType) {
            this.firmwareType = firmwareType;
        }

        public FScannerInfoItemType getType() {
            return type;
        }

        public void setType(FScannerInfoItemType type) {
            this.type = type;
        }

        /**
         * Attaches the cell layout into this row and then fills it by type. It must run only once
         * per row, which the adapter ensures by checking for children first.
         */
        public void inflate() {
            final LayoutInflater localInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            localInflater.inflate(R.layout.cell_fragment_fscanner, this, true);
            ((TextView) findViewById(R.id.cell_fragment_fscanner_titel)).setText(title); // set title

            switch (type) {
                // default is placed before Text so any unlisted type shows its text like a plain
                // Text row.
                default:
                case Text:
                    setText();
                    break;
                // Version rows show only the title, which already contains the version string.
                case Version:
                    break;
                case Brightness:
                    findViewById(R.id.cell_fragment_fscanner_led_bar).setVisibility(VISIBLE);
                    final SeekBar ledBar = (SeekBar) findViewById(R.id.cell_fragment_fscanner_led_dimmer);
                    // The bar stays disabled and without a listener until the live brightness
                    // arrives, so nothing is sent before the current level is known.
                    ledBar.setEnabled(false);
                    final Resources res = getResources();

                    // Progress values are BrightnessEnum ordinals. Each change stores the new
                    // level in mDevice, swaps the thumb icon and sends the whole device with
                    // updateDimmed. Errors go to handleBtError first, and to handleUnknownError
                    // only when handleBtError returns false.
                    final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mDevice.setBrightnessInt(progress);

                            if (progress == BrightnessEnum.BrightnessOn.ordinal()) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_bright));
                            }
                            if (progress == BrightnessEnum.BrightnessDimmed.ordinal()) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_dimmed));
                            }
                            if (progress == BrightnessEnum.BrightnessOff.ordinal()) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_off));
                            }

                            HWServiceManager.getInstance().updateDimmed(mDevice, new ResultVoidHandler() {
                                @Override
                                protected void onResult(Void result) {
                                    super.onResult(result);
                                }

                                @Override
                                protected void onError(Exception e) {
                                    super.onError(e);

                                    if (!handleBtError(e)) {
                                        handleUnknownError(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };


                    // Asks the device for its current status by the serial kept in BundleSettings;
                    // only the result enables the bar.
                    HWServiceManager.getInstance().getDeviceStatus(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
                        @Override
                        protected void onError(Exception e) {
                            super.onError(e);

                            if (!handleBtError(e)) {
                                handleUnknownError(e);
                            }
                        }

                        @Override
                        protected void onResult(BtDevice result) {
                            super.onResult(result);
                            // The live brightness replaces the stored one in mDevice before the
                            // listener is attached and the bar is moved to that level.
                            BrightnessEnum brightness = result.getBrightness();
                            mDevice.setBrightness(brightness);

                            ledBar.setOnSeekBarChangeListener(seekBarChangeListener);
                            ledBar.setEnabled(true);
                            ledBar.setProgress(brightness.ordinal());

                            if (brightness == BrightnessEnum.BrightnessOn) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_bright));
                            }
                            if (brightness == BrightnessEnum.BrightnessDimmed) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_dimmed));
                            }
                            if (brightness == BrightnessEnum.BrightnessOff) {
                                ledBar.setThumb(res.getDrawable(R.drawable.led_off));
                            }
                        }
                    });
                    break;

                case FirmwareSE:
                    setText();
                    // The type must be set before initialiseButton, which branches on it to load
                    // version, serial and dialog texts.
                    setFirmwareType(BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT);
                    btnFirmware = ((Button) (findViewById(R.id.cell_fragment_fscanner_btnfirmwareupdate)));
                    initialiseButton();
                    btnFirmware.setOnClickListener(this);
                    btnFirmware.setVisibility(VISIBLE);
                    break;
                case FirmwareFS:
                    setText();
                    setFirmwareType(BundleSettings.FIRMWARE_TYPE_SCANNER);
                    btnFirmware = ((Button) (findViewById(R.id.cell_fragment_fscanner_btnfirmwareupdate)));
                    initialiseButton();
                    btnFirmware.setOnClickListener(this);
                    btnFirmware.setVisibility(VISIBLE);
                    break;

                case Bluetooth:
                    // The switch is set up from live device status, not from the record loaded in
                    // onCreate.
                    final Switch bluetoothSwitch = (Switch) findViewById(R.id.widget_switch);
                    HWServiceManager.getInstance().getDeviceStatus(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
                        @Override
                        protected void onError(Exception e) {
                            super.onError(e);

                            if (!handleBtError(e)) {
                                handleUnknownError(e);
                            }
                        }

                        @Override
                        protected void onResult(BtDevice result) {
                            super.onResult(result);
                            // Without configured hardware in the result, neither the text nor the
                            // switch is changed.
                            if (result.getConfiguredHW() != null){
                                boolean invisibility = result.isBtInvisibilitySupportedByFW();
                                boolean btEnabled = result.isBtEnabled();
                                boolean notAlwaysActive = result.isBtNotAlwaysActive();
                                if (invisibility) {
                                    setText();
                                    bluetoothSwitch.setVisibility(VISIBLE);
                                    // The switch is checked only when Bluetooth is enabled and not
                                    // always active, and it is disabled when Bluetooth is off. For
                                    // example, enabled and always active gives an unchecked switch
                                    // that can be tapped.
                                    bluetoothSwitch.setChecked(notAlwaysActive && btEnabled);
                                    bluetoothSwitch.setEnabled(btEnabled);

                                    boolean bluetoothOff = !notAlwaysActive || !btEnabled;
                                    // Stored inverted: 1 when the switch shows off, 0 when it
                                    // shows on. With btEnabled true and notAlwaysActive false,
                                    // bluetoothOff is true and 1 is stored.
                                    mDevice.setBluetoothOn(bluetoothOff ? 1 : 0);
                                }
                            }
                        }
                    });

                    // Sends each user change to the device and reverts the switch when the update
                    // fails with an error that handleBtError does not take.
                    bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Set while a failed change is undone, so that undoing sends nothing.
                        private boolean mUndoing;

                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            if (mUndoing)
                                return;
                            // Same inverted encoding as above: checked stores 0, unchecked stores
                            // 1.
                            mDevice.setBluetoothOn(!isChecked ? 1 : 0);

                            HWServiceManager.getInstance().updateBluetoothOn(mDevice, new ResultVoidHandler() {
                                @Override
                                protected void onResult(Void result) {
                                    super.onResult(result);
                                    // Sets the same state the switch already holds; CompoundButton
                                    // calls the listener only when the state changes, so nothing
                                    // is sent again.
                                    buttonView.setChecked(isChecked);
                                }

                                @Override
                                protected void onError(Exception e) {
                                    super.onError(e);

                                    if (!handleBtError(e)) {
                                        handleUnknownError(e);
                                        // The flag brackets the revert so that the listener
                                        // returns at once instead of sending the old value back to
                                        // the device.
                                        mUndoing = true;
                                        buttonView.setChecked(!isChecked); // reset button
                                        mUndoing = false;
                                    }
                                }
                            });
                        }
                    });
                    break;
                // The policy text is read as HTML, and LinkMovementMethod makes its links tappable
                // inside the list row.
                case Policy:
                    TextView textPolicy = ((TextView) findViewById(R.id.cell_fragment_fscanner_text));
                    textPolicy.setSingleLine(false);
                    textPolicy.setText(Html.fromHtml(text));
                    textPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                    textPolicy.setVisibility(VISIBLE);
                    break;
            }
        }

        /**
         * Requires firmwareType to be one of the two BundleSettings constants. It loads the target
         * version, device serial and stored type from the firmware settings and builds the confirm
         * dialog texts with that version. Any other value only logs, leaving those fields null.
         */
        public void initialiseButton() {
            // get version, firmwareType & serial from BundleSettings
            if (firmwareType == BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT) {
                firmwareVersion = BundleSettings.getFirmwareSettings(getActivity()).versionNumberSE().get();
                deviceSerial = BundleSettings.getFirmwareSettings(getActivity()).serialNumberSE().get();
                firmwareType = BundleSettings.getFirmwareSettings(getActivity()).typeSE().get();
                dialogTitle = getString(R.string.dialog_textonly_title_updateFirmware);
                dialogMessage = getString(R.string.dialog_textonly_message_updatefirmware, firmwareVersion);
            } else if (firmwareType == BundleSettings.FIRMWARE_TYPE_SCANNER) {
                firmwareVersion = BundleSettings.getFirmwareSettings(getActivity()).versionNumberFS().get();
                deviceSerial = BundleSettings.getFirmwareSettings(getActivity()).serialNumberFS().get();
                firmwareType = BundleSettings.getFirmwareSettings(getActivity()).typeFS().get();
                dialogTitle = getString(R.string.dialog_textonly_title_updateFirmware);
                dialogMessage = getString(R.string.dialog_textonly_message_updatefirmware, firmwareVersion);
            } else {
                Log.e(FingerscanFragment.class.getName(), "Unknown firmwareType");
            }
        }

        /**
         * Puts the image over a one-character "X" span and uses that span for the normal, on and
         * off texts, so the button shows only the image in every state.
         */
        private ToggleButton getImageButton(ToggleButton toggleButton, int imageResource) {
            ImageSpan switchOn = new ImageSpan(getActivity(), imageResource);
            SpannableString spanOn = new SpannableString("X");

            spanOn.setSpan(
                    switchOn, 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            toggleButton.setText(spanOn);
            toggleButton.setTextOn(spanOn);
            toggleButton.setTextOff(spanOn);
            return toggleButton;
        }

        public void hideListFrag(final View listFrag) {
            listFrag.setVisibility(GONE);
        }

        /**
         * Runs in order: confirm dialog, heartbeat stop, download from the web service, transfer
         * to the device, then a timed finish that hides this row. Progress goes from 0 to 20 after
         * the download, from 20 to 80 during the transfer, and from 80 to 100 on the timer.
         */
        @Override
        public void onClick(View v) {
            // listFrag is this item. It is hidden once the update has finished.
            final View listFrag = this;

            // ask for confirmation before updating
            Dialogs.showTextOnlyDialog(context, dialogTitle, dialogMessage, getString(R.string.cancel), null, getString(R.string.goon), new View.OnClickListener() {

                        @Override
                        public void onClick(View v1) {

                            //firmware update
                            BluetoothManager.getInstance().stopHeartBeat();

                            View.OnClickListener cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog's cancel button asks HWServiceManager to stop the
                                    // running transfer, which should end in onCancelled.
                                    HWServiceManager.getInstance().cancelFirmwareUpdate();
                                }
                            };

                            final SeekBar seekBar =
                                    Dialogs.showSeekBarDialog(context, firmwareVersion, cancelListener);

                            // The bar starts at 0 while the firmware file is being fetched for
                            // this device serial and version.
                            seekBar.setProgress(0);

                            WebService.getInstance().getFirmwareUpdate(deviceSerial, firmwareVersion, new ResultHandler<FirmwareUpdate>() {
                                @Override
                                protected void onResult(FirmwareUpdate result) {
                                    seekBar.setProgress(20);

                                    HWServiceManager.getInstance().updateFirmware(result.getFirmwareData(), new FirmwareResultHandler() {
                                        @Override
                                        protected void onProgress(int size, int progress) {
                                            // Maps transfer progress into the 20 to 80 range. For
                                            // example, 500 of 1000 gives 0.5 × 60 = 30, plus 20,
                                            // which is 50. The float cast avoids integer division,
                                            // which would give 0 until the transfer is complete.
                                            int newProgress = (int) (((float) progress / size) * 60) + 20;

                                            Log.d(LOG_TAG, "Firmware Update Progress: " + newProgress);
                                            seekBar.setProgress(newProgress);
                                        }

                                        @Override
                                        protected void onResult(Void result) {
                                            Log.d(LOG_TAG, "Firmware Update finished.");

                                            // After the transfer, a timer adds 1 every 500 ms from
                                            // 80, the first tick at once. It reaches 100 on the
                                            // twentieth tick, about 9.5 s later, and then
                                            // finishes.
                                            final Timer timer = new Timer();
                                            timer.schedule(new TimerTask() {
                                                int currentProgress = 80;

                                                public void run() {
                                                    currentProgress++;
                                                    seekBar.setProgress(currentProgress);

                                                    if (currentProgress >= 100) {
                                                        // At 100 the progress dialog closes and the stored
                                                        // firmware settings are cleared.
                                                        Dialogs.closeProgressDialog();

                                                        BundleSettings.clearFirmwareSettings(getActivity());

                                                        // Timer runs on its own thread, so hiding the row
                                                        // and showing the dialog are posted to the row's UI
                                                        // handler.
                                                        listFrag.getHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Hides the finished update row. The power-reset
                                                                // hint appears only when the firmwareType loaded by
                                                                // initialiseButton equals the control-unit constant.
                                                                listFrag.setVisibility(GONE);

                                                                //dialog info to power reset
                                                                if (firmwareType == BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT)
                                                                    Dialogs.showTextOnlyDialog(getActivity(), getString(R.string.dialog_title_info), getString(R.string.info_power_reset_control_unit), null, null, getString(R.string.ok), null);
                                                            }
                                                        });
                                                        // Stops the timer and its thread once 100 is reached.
                                                        cancel();
                                                        // Cancelling only the task would leave the timer
                                                        // thread running; cancelling the timer ends it.
                                                        timer.cancel();
                                                    }

                                                }
                                            }, 0, 500);
                                        }

                                        @Override
                                        protected void onCancelled(Void result) {
                                            // A user cancel restarts the heartbeat and closes the
                                            // progress dialog without clearing firmware settings,
                                            // so the row stays visible.
                                            super.onCancelled(result);
                                            Log.d(LOG_TAG, "Firmware Update has been cancelled by the user.");

                                            BluetoothManager.getInstance().startHeartBeat();
                                            Dialogs.closeProgressDialog();
                                        }

                                        @Override
                                        protected void onError(Exception e) {
                                            // A failed transfer restarts the heartbeat and closes
                                            // the dialog before the error is reported, so the
                                            // error can be shown without the progress dialog over
                                            // it.
                                            BluetoothManager.getInstance().startHeartBeat();
                                            Dialogs.closeProgressDialog();
                                            super.onError(e);
                                            if (!handleBtError(e)) {
                                                handleUnknownError(e);
                                            }
                                        }
                                    }, firmwareType);
                                    // The transfer has only been started here; its outcome arrives
                                    // in the handler above.
                                    super.onResult(result);
                                }

                                @Override
                                protected void onError(Exception e) {
                                    // A failed download never starts the transfer; it restores the
                                    // heartbeat, closes the dialog and reports the error.
                                    BluetoothManager.getInstance().startHeartBeat();
                                    Dialogs.closeProgressDialog();
                                    super.onError(e);

                                    if (!handleBtError(e)) {
                                        handleUnknownError(e);
                                    }
                                }
                            });
                        }
                    }
            );
        }

        //Helper
        private void setText() {
            // Shared by the Text, firmware and Bluetooth rows; allows several lines and makes the
            // text view visible, since it is only shown for rows that have text.
            TextView textView = ((TextView) findViewById(R.id.cell_fragment_fscanner_text));
            textView.setSingleLine(false);
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }

}
