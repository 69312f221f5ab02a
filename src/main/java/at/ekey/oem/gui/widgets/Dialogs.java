/*
 * Builds and shows the app's modal dialogs: secure-code entry, plain messages, the enrollment
 * animation, firmware download progress, a loading spinner and a contact-photo picker. Each show
 * method inflates a layout, hands it to CustomDialog.Builder (whose create returns the one dialog
 * made in its constructor) and shows it. Most then wire the shared OK/Cancel buttons through
 * handleButtons. That call comes after show, because the buttons are looked up inside the dialog's
 * own views. Static fields keep the last dialog of each kind so the close methods and
 * isOtherDialogShowing can reach it. The loading dialog is reference counted through
 * nrOfLoadingDialogs.
 */
package at.ekey.oem.gui.widgets;

import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultBitmapHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.ArrayList;
import java.util.Iterator;

public class Dialogs {

    /**
     * Firmware progress dialog from showSeekBarDialog; each call replaces it, and
     * closeProgressDialog cancels whichever one is current.
     */
    private static CustomDialog mProgressDialog;
    /**
     * Created only when nrOfLoadingDialogs is 0, so nested callers share one spinner.
     */
    private static CustomDialog mLoadingDialog;
    private static CustomDialog mVideoDialog;
    private static CustomDialog mTextOnlyDialog;
    private static CustomDialog mSecureDialog;
    private static CustomDialog mImgChooserDialog;
    /**
     * Number of showLoadingDialog calls not yet matched by closeLoadingDialog; for example, two
     * shows and one close leave 1 and the spinner still visible.
     */
    private static int nrOfLoadingDialogs = 0;

    /**
     * Passes false for coupleUser, secureUserAppCode and isUserSecureCodeDefined, so the user-code
     * row and its switch stay hidden.
     */
    public static void showSecurecodeDialog(final Context context, boolean hardwareCode, boolean coupleDevice, boolean appCode, final ResultVoidHandler resultHandler) {
        showSecurecodeDialog(context, hardwareCode, false, coupleDevice, false, false, appCode, resultHandler);
    }

    /**
     * Which code rows appear depends on the flags. OK starts disabled and is switched on by the
     * shared field listener. Pressing it stores the app code locally and/or sends the device,
     * hardware and user codes to the hardware service.
     */
    public static void showSecurecodeDialog(final Context context, final boolean hardwareCode, boolean coupleUser, boolean coupleDevice, boolean secureUserAppCode, final boolean isUserSecureCodeDefined, boolean appCode, final ResultVoidHandler resultHandler) {

        CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);

        //Inflate Layout View
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_securecode, null);

        TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_securecode_title);
        final TextView tvMessage = (TextView) layout.findViewById(R.id.widget_securedialog_tvMessage);
        final TextView tvMessage2 = (TextView) layout.findViewById(R.id.widget_securedialog_tvMessage2);
        final TextView tvMessage3 = (TextView) layout.findViewById(R.id.widget_securedialog_tvMessage3);
        final TextView tvMessage4 = (TextView) layout.findViewById(R.id.widget_securedialog_tvMessage4);
        tvTitle.setText(R.string.dialog_secure_title);
        tvMessage.setText(R.string.dialog_secure_appcode);
        tvMessage2.setText(R.string.dialog_secure_hwcode);
        // Labels only; visibility is decided separately below, so a label set here may still sit
        // in a hidden row.
        if (coupleUser && coupleDevice) {
            tvMessage3.setText(R.string.dialog_secure_admin_coupling_code);
            tvMessage4.setText(R.string.dialog_secure_user_coupling_code);
        } else if (coupleUser && secureUserAppCode) {
            tvMessage4.setText(R.string.dialog_secure_user_coupling_code);
        } else if (secureUserAppCode) {
            tvTitle.setText(R.string.dialog_secure_change_user_app_code);
        } else {
            tvMessage3.setText(R.string.dialog_secure_seccode);
        }

        final SecureTextField secureTVApp = (SecureTextField) layout.findViewById(R.id.widget_securedialog_securetv1);
        final SecureTextField secureTVHw = (SecureTextField) layout.findViewById(R.id.widget_securedialog_securetv2);
        final SecureTextField secureTVCouplingDevice = (SecureTextField) layout.findViewById(R.id.widget_securedialog_securetv3);
        final SecureTextField secureTVCouplingUser = (SecureTextField) layout.findViewById(R.id.widget_securedialog_securetv4);
        final Switch userCodeSwitch = (Switch) layout.findViewById(R.id.widget_security_dialog_usercode_switch);
        // Registered before the initial setChecked, so that call also stores its state here
        // whenever it changes the switch. Every toggle is persisted at once, even if the dialog is
        // later cancelled.
        userCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (!state) {
                    // Switching off discards the typed user code. OK is re-enabled only when a
                    // user code already exists, since turning that code off is then a valid change
                    // by itself.
                    secureTVCouplingUser.clear();
                    if (isUserSecureCodeDefined) {
                        getPositiveButton(mSecureDialog).setEnabled(true);
                    }
                }
                BundleSettings.setSecureUserModeEnabled(state);
            }
        });
        userCodeSwitch.setChecked(isUserSecureCodeDefined);
        userCodeSwitch.setEnabled(isUserSecureCodeDefined);

        // Example: appCode=true, coupleDevice=true, coupleUser=false, hardwareCode=false shows the
        // app-code row and the device-coupling row only.
        tvMessage.setVisibility(appCode ? VISIBLE : View.GONE);
        secureTVApp.setVisibility(appCode ? VISIBLE : View.GONE);
        tvMessage2.setVisibility(hardwareCode && coupleDevice ? VISIBLE : View.GONE);
        secureTVHw.setVisibility(hardwareCode && coupleDevice ? VISIBLE : View.GONE);
        tvMessage3.setVisibility(coupleDevice ? VISIBLE : View.GONE);
        secureTVCouplingDevice.setVisibility(coupleDevice ? VISIBLE : View.GONE);
        tvMessage4.setVisibility(coupleUser && coupleDevice ? VISIBLE : View.GONE);
        secureTVCouplingUser.setVisibility(coupleUser && coupleDevice ? VISIBLE : View.GONE);
        userCodeSwitch.setVisibility(coupleUser && coupleDevice ? VISIBLE : View.GONE);

        // Minimum digit counts per code. The hardware code is also given a fixed length of 2.
        secureTVApp.setMinLength(4);
        secureTVHw.setMinLength(2);
        secureTVCouplingDevice.setMinLength(6);
        secureTVCouplingUser.setMinLength(6);

        secureTVHw.setLength(2);

        // Every field, hidden ones included, takes part in the validity check; the order does not
        // matter because only aggregates are computed.
        final ArrayList<SecureTextField> fields = new ArrayList<SecureTextField>();
        fields.add(secureTVApp);
        fields.add(secureTVCouplingDevice);
        fields.add(secureTVCouplingUser);
        fields.add(secureTVHw);

        // One listener is shared by all four fields, so any change re-evaluates OK and the switch
        // from the state of every field.
        final SecureTextField.OnEnoughCodenumbersListener onEnoughCodenumbersListener = new SecureTextField.OnEnoughCodenumbersListener() {
            public void checkCodes() {
                //OK is enabled only while the entered codes are valid
                getPositiveButton(mSecureDialog).setEnabled(areTextFieldsValid(fields));
                // Once the user code reaches its minimum length, the switch is unlocked and turned
                // on automatically.
                if (secureTVCouplingUser.getAmountOfCodeNumbers() >= secureTVCouplingUser.getMinLength()) {
                    //Enable Switch after entering User Code
                    userCodeSwitch.setEnabled(true);
                    userCodeSwitch.setChecked(true);
                }
                // Falling back below the minimum turns the switch off and locks it, but only when
                // no user code existed before; otherwise the existing code keeps the switch
                // usable.
                if (secureTVCouplingUser.getAmountOfCodeNumbers() < secureTVCouplingUser.getMinLength() && userCodeSwitch.isChecked()) {
                    if (!isUserSecureCodeDefined) {
                        userCodeSwitch.setChecked(false);
                        //Disable Switch if UserCode isn't enough
                        userCodeSwitch.setEnabled(false);
                    }
                }
            }

            // True when every field reports isEmptyOrEnough and at least one reports isEnoughCode.
            // For example, 4 app digits with the other fields empty gives true, while 4 app digits
            // plus 3 device digits gives false.
            private boolean areTextFieldsValid(ArrayList<SecureTextField> views) {
                boolean isFieldEmpty = true;
                boolean isFieldEmptyOrEnough = true;
                boolean isFieldEnough = false;
                for (SecureTextField v : views) {
                    if (v.getAmountOfCodeNumbers() >= 0)
                        isFieldEmpty = false;
                    if (!v.isEmptyOrEnough())
                        isFieldEmptyOrEnough = false;
                    if (v.isEnoughCode())
                        isFieldEnough = true;
                }
                return !isFieldEmpty && isFieldEmptyOrEnough && isFieldEnough;
            }

            @Override
            public void onEnoughCodeChecked() {
                checkCodes();
            }

            @Override
            public void onNotEnoughCode() {
                checkCodes();
            }
        };

        // Focus starts on the device-coupling field; the soft keyboard is requested visible below.
        secureTVCouplingDevice.setFocusable(true);
        secureTVCouplingDevice.requestFocus();

        secureTVHw.setOnEnoughCodeListener(onEnoughCodenumbersListener);
        secureTVApp.setOnEnoughCodeListener(onEnoughCodenumbersListener);
        secureTVCouplingDevice.setOnEnoughCodeListener(onEnoughCodenumbersListener);
        secureTVCouplingUser.setOnEnoughCodeListener(onEnoughCodenumbersListener);

        builder.setView(layout);
        mSecureDialog = builder.create();
        mSecureDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mSecureDialog.show();

        // Runs after show so that handleButtons can find the buttons. Cancel has no listener and
        // only dismisses.
        handleButtons(mSecureDialog, context.getString(R.string.change), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // False only when the device, user and hardware fields are all empty and the
                // switch is on. With the switch off, an app-code-only change still goes to the
                // device, carrying user code "0".
                boolean changeCodeOnDevice = !(TextUtils.isEmpty(secureTVCouplingDevice.getSecureCode()) && TextUtils.isEmpty(secureTVCouplingUser.getSecureCode()) && TextUtils.isEmpty(secureTVHw.getSecureCode()) && userCodeSwitch.isChecked());

                // The handler is notified here only when no device call follows; otherwise
                // notification comes from the device callback.
                if (!TextUtils.isEmpty(secureTVApp.getSecureCode())) {
                    BundleSettings.setSecureAppCode(secureTVApp.getSecureCode());
                    if (!changeCodeOnDevice && resultHandler != null)
                        resultHandler.onServiceResult(null);
                }

                if (changeCodeOnDevice) {
                    // The user code sent is the entered code when it is valid and the switch is
                    // on, "0" when the switch is off, and an empty string when the switch is on
                    // but the field is empty or invalid.
                    String userCode = "";
                    if (!TextUtils.isEmpty(secureTVCouplingUser.getSecureCode()) && secureTVCouplingUser.isValid() && userCodeSwitch.isChecked()) {
                        userCode = secureTVCouplingUser.getSecureCode();
                    } else if (!userCodeSwitch.isChecked()) {
                        userCode = "0";
                    }
                    String codeCouplingDevice = "";
                    // Invalid entries are cleared and sent as empty strings, so the success
                    // callback below will not store them.
                    if (secureTVCouplingDevice.isValid()) {
                        codeCouplingDevice = secureTVCouplingDevice.getSecureCode();
                    } else {
                        secureTVCouplingDevice.clear();
                    }
                    String newHwCode = "";
                    if (secureTVHw.isValid()) {
                        newHwCode = secureTVHw.getSecureCode();
                    } else {
                        secureTVHw.clear();
                    }

                    // The request is asynchronous. handleButtons dismisses the dialog right after
                    // this click, so the callbacks run against fields of a dialog that is already
                    // closed.
                    HWServiceManager.getInstance().changeAppAndHWCode(codeCouplingDevice, newHwCode, userCode, new ResultVoidHandler() {
                        @Override
                        protected void onResult(Void o) {
                            // Reads the fields again at callback time, so only values that
                            // survived the clearing above are persisted.
                            if (!TextUtils.isEmpty(secureTVCouplingDevice.getSecureCode())) {
                                BundleSettings.setSecureDeviceCode(secureTVCouplingDevice.getSecureCode());
                            }
                            if (!TextUtils.isEmpty(secureTVCouplingUser.getSecureCode())) {
                                BundleSettings.setSecureUserCode(secureTVCouplingUser.getSecureCode());
                                BundleSettings.setSecureUserModeEnabled(true);
                            }
                            if (resultHandler != null)
                                resultHandler.onServiceResult(null);
                            Toast.makeText(context, R.string.dialog_secure_toast_appcode_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void onError(Exception e) {
                            // A CodeIdentical error restores the switch to its initial state and
                            // explains the clash. Other HWException types show nothing, and every
                            // other exception shows the generic failure text.
                            if (e instanceof HWException) {
                                HWException exc = (HWException) e;
                                if (exc.getErrorType() == HWExceptionEnum.CodeIdentical) {
                                    userCodeSwitch.setChecked(isUserSecureCodeDefined);
                                    showTextOnlyDialog(context, context.getString(R.string.error), context.getString(R.string.error_user_code_equal_to_admin_code), null, null, context.getString(R.string.ok), null);
                                }
                            } else {
                                showTextOnlyDialog(context, context.getString(R.string.error), context.getString(R.string.dialog_secure_message_appcode_failure), null, null, context.getString(R.string.ok), null);
                            }
                        }
                    });
                }
            }
        }, context.getString(R.string.cancel), null);
        // OK stays disabled until the listener sees valid codes; getPositiveButton only finds the
        // button now that the dialog is shown.
        getPositiveButton(mSecureDialog).setEnabled(false);
    }

    @SuppressWarnings("ResourceType")
    public static void showTextOnlyDialog(Context context, String title, String
            message, String cancelButton, View.OnClickListener cancelListener, String
            ok, View.OnClickListener okListener) {
        // Skipped only for an Activity that is finishing; any other context always shows the
        // dialog.
        if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
            CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_textonly, null);

            TextView textTitle = (TextView) layout.findViewById(R.id.dialog_textonly_title);
            TextView textMessage = (TextView) layout.findViewById(R.id.dialog_textonly_tvMessage);

            textTitle.setText(title);
            textMessage.setText(message);

            builder.setView(layout);
            mTextOnlyDialog = builder.create();
            mTextOnlyDialog.show();
            // Back and outside taps cannot close it; only the buttons dismiss it. A null button
            // text leaves that button unconfigured.
            mTextOnlyDialog.setCancelable(false);
            handleButtons(mTextOnlyDialog, ok, okListener, cancelButton, cancelListener);
        }
    }

    @SuppressWarnings("ResourceType")
    public static void showVideoDialog(final Context context, boolean rfid, final
    View.OnClickListener cancelListener) {
        if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout;
            // rfid picks both the layout and the bundled GIF. The two branches differ only in ids,
            // asset and title.
            if (!rfid) {
                layout = inflater.inflate(R.layout.dialog_finger_video, null);
                TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_finger_video_title);
                final ImageView imgView = (ImageView) layout.findViewById(R.id.dialog_finger_animation_view);

                Uri uri = Uri.parse("file:///android_asset/enrollment_finger.gif");
                // Disk caching is off because the asset is read locally anyway.
                RequestBuilder<GifDrawable> requestBuilder = Glide
                        .with(context)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder
                        .load(uri)
                        .fitCenter()
                        .into(new ImageViewTarget<GifDrawable>(imgView) {

                            // Restarts the animation from its first frame each time a drawable
                            // arrives. Glide passes null when the target is cleared, which empties
                            // the view.
                            @Override
                            protected void setResource(GifDrawable resource) {
                                imgView.setImageDrawable(resource);
                                if (resource != null) {
                                    resource.startFromFirstFrame();
                                }
                            }
                        });
                tvTitle.setText(R.string.dialog_video_scanfinger);
                builder.setView(layout);
            } else {
                layout = inflater.inflate(R.layout.dialog_rfid_video, null);
                TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_rfid_video_title);
                final ImageView imgView = (ImageView) layout.findViewById(R.id.dialog_rfid_animation_view);

                Uri uri = Uri.parse("file:///android_asset/enrollment_rfid.gif");
                RequestBuilder<GifDrawable> requestBuilder = Glide
                        .with(context)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder
                        .load(uri)
                        .fitCenter()
                        .into(new ImageViewTarget<GifDrawable>(imgView) {

                            @Override
                            protected void setResource(GifDrawable resource) {
                                imgView.setImageDrawable(resource);
                                if (resource != null) {
                                    resource.startFromFirstFrame();
                                }
                            }
                        });
                tvTitle.setText(R.string.dialog_video_scanrfid);
                builder.setView(layout);
            }

            mVideoDialog = builder.create();
            mVideoDialog.show();
            mVideoDialog.setCancelable(false);
            // The single button uses the OK slot with the cancel text. Pressing it runs
            // cancelListener and then dismisses.
            handleButtons(mVideoDialog, EkeyApplication.getApp().getString(R.string.cancel), cancelListener, null, null);
        }
    }


    public static void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    public static void closeLoadingDialog() {
        // The dialog is cancelled only when this close balances the last outstanding show (counter
        // 1), or when the counter is already 0. Example: counter 2 keeps the dialog and drops to
        // 1; the next close cancels it and drops to 0. The counter never goes below 0.
        if (mLoadingDialog != null && nrOfLoadingDialogs < 2) {
            if (mLoadingDialog.isShowing())
                mLoadingDialog.cancel();
        }
        if (nrOfLoadingDialogs > 0) nrOfLoadingDialogs--;
    }

    public static void closeVideoDialog() {
        if (mVideoDialog != null) {
            mVideoDialog.cancel();
        }
    }

    public static boolean isLoadingDialogShowing() {
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    /**
     * Compares each tracked dialog's context by reference with the one given. The loading dialog
     * is not checked, so showLoadingDialog can call this without blocking itself.
     */
    public static boolean isOtherDialogShowing(Context context) {
        return (mProgressDialog != null && mProgressDialog.isShowing() && mProgressDialog.getContext() == context) || (mVideoDialog != null && mVideoDialog.isShowing() && mVideoDialog.getContext() == context) || (mTextOnlyDialog != null && mTextOnlyDialog.isShowing() && mTextOnlyDialog.getContext() == context) || (mSecureDialog != null && mSecureDialog.isShowing() && mSecureDialog.getContext() == context) || (mImgChooserDialog != null && mImgChooserDialog.isShowing() && mImgChooserDialog.getContext() == context);
    }

    /**
     * Returns the SeekBar so the caller drives the progress. The bar is disabled for touch, and
     * its listener keeps the percent label and OK state in step with setProgress calls.
     */
    public static SeekBar showSeekBarDialog(Context context, String
            versionTxt, final View.OnClickListener cancelListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_seekbar, null);

        TextView messageTv = (TextView) layout.findViewById(R.id.dialog_seekbar_tvMessage);
        TextView titleTv = (TextView) layout.findViewById(R.id.dialog_seekbar_title);
        final TextView tvPercent = (TextView) layout.findViewById(R.id.dialog_seekbar_tvPercent);
        SeekBar seekBarSyncProgress = (SeekBar) layout.findViewById(R.id.dialog_seekbar_seek);
        seekBarSyncProgress.setEnabled(false);

        titleTv.setText(R.string.dialog_seek_updatefirmware);
        messageTv.setText(context.getString(R.string.dialog_seek_downloadFirmware) + " " + versionTxt);
        tvPercent.setText(seekBarSyncProgress.getProgress() + "%");
        builder.setView(layout);
        mProgressDialog = builder.create();
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // The OK listener is empty, so once enabled at 100% it only dismisses. Cancel runs
        // cancelListener and then dismisses.
        handleButtons(mProgressDialog, context.getString(R.string.dialog_seek_updateDevice), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, context.getString(R.string.cancel), cancelListener);

        // Covers the starting state, since the change listener fires only when progress changes
        // later.
        if (seekBarSyncProgress.getProgress() < 100) {
            getPositiveButton(mProgressDialog).setEnabled(false);
        }
        seekBarSyncProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Example: progress 99 keeps OK disabled and shows "99%"; progress 100 enables it.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvPercent.setText(progress + "%");
                if (getPositiveButton(mProgressDialog) != null) {
                    if (progress < 100) {
                        getPositiveButton(mProgressDialog).setEnabled(false);
                    } else
                        getPositiveButton(mProgressDialog).setEnabled(true);
                }
            }
        });

        return seekBarSyncProgress;
    }

    public static void showLoadingDialog(Context context) {
        if (!((context instanceof Activity) && ((Activity) context).isFinishing())) {
            // When another dialog is showing, the counter is not raised, yet a matching
            // closeLoadingDialog still lowers it if it is above 0.
            if (!isOtherDialogShowing(context)) {
                if (nrOfLoadingDialogs == 0) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.widget_progressdialog, null);
                    builder.setView(layout);
                    mLoadingDialog = builder.create();
                    // A failed show is only logged; the counter is still raised, so a close is
                    // still needed to balance it.
                    try {
                        mLoadingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mLoadingDialog.setCancelable(false);
                }
                nrOfLoadingDialogs++;
            }
        }
    }

    public static void showContactImgChooser(final Activity context, final ResultBitmapHandler handler) {
        // Runs both queries on the calling thread. Only contacts with a photo id are looked up
        // again in the data table by that id, for the photo bytes and display name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        final ArrayList<ContactInfo> contacts = new ArrayList<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

            if (id != null) {
                Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Data._ID + "=?", new String[]{id}, null);

                if (cur.moveToFirst()) {
                    byte[] data = cur.getBlob(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                    // decodeByteArray returns null for bytes that are not an image, leaving that
                    // contact with an empty picture.
                    Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ContactInfo info = new ContactInfo(name, img);

                    contacts.add(info);
                }
                cur.close();
            }
        }
        cursor.close();
        // With no photos at all, an error dialog with a literal "OK" button is shown instead of
        // the list.
        if (contacts.isEmpty()) {
            Resources res = context.getResources();
            showTextOnlyDialog(context, res.getString(R.string.error), res.getString(R.string.dialog_textonly_message_nocontactphotos), null, null, "OK", null);
        } else {
            // Uses the unthemed builder, so the tint comes from the context's default dialog
            // theme.
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            ListView lv = new ListView(context);
            lv.setBackgroundColor(context.getResources().getColor(R.color.white));
            lv.setCacheColorHint(context.getResources().getColor(R.color.white));
            // Resource id 0 is passed because getView inflates its own row layout and reuses
            // convertView when one is given.
            final ArrayAdapter<ContactInfo> adapter = new ArrayAdapter<ContactInfo>(context, 0, contacts) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ContactInfo contact = getItem(position);

                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.cell_list_contacts, null);
                    }

                    ImageView imgView = (ImageView) convertView.findViewById(R.id.cell_list_contacts_img);
                    imgView.setImageBitmap(contact.getImg());

                    TextView nameTv = (TextView) convertView.findViewById(R.id.cell_list_contacts_name);
                    nameTv.setText(contact.getName());
                    return convertView;
                }
            };
            builder.setView(lv);
            mImgChooserDialog = builder.create();
            mImgChooserDialog.show();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the chosen bitmap to the handler, then dismisses; this dialog has no
                    // OK/Cancel wiring.
                    handler.onServiceResult(adapter.getItem(position).getImg());
                    mImgChooserDialog.dismiss();
                }
            });
            lv.setAdapter(adapter);
        }
    }

    /**
     * @param dialog            Dialog to handle
     * @param btnOkText         Text of OK Button
     * @param btnOkListener     OnClickListener of Ok Button
     * @param btnCancelText     Text of Cancel Button
     * @param btnCancelListener OnClickListener of Cancel Button
     */
    private static void handleButtons(final CustomDialog dialog, String btnOkText,
                                      final View.OnClickListener btnOkListener, String
                                              btnCancelText, final View.OnClickListener btnCancelListener) {
        // Finds the buttons inside the dialog's content, so the dialog must already be shown. A
        // null text leaves that button as the layout defines it. Each click runs its listener
        // first and then always dismisses the dialog.
        Button btnOk = (Button) dialog.findViewById(R.id.layout_dialogbuttons_ok);
        Button btnCancel = (Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel);
        View sep = dialog.findViewById(R.id.layout_dialogbuttons_sep2);
        if (btnOkText != null) {
            btnOk.setVisibility(VISIBLE);
            btnOk.setText(btnOkText);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btnOkListener != null) {
                        btnOkListener.onClick(view);
                    }
                    dialog.dismiss();
                }
            });
        }
        if (btnCancelText != null) {
            sep.setVisibility(VISIBLE);
            btnCancel.setVisibility(VISIBLE);
            btnCancel.setText(btnCancelText);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btnCancelListener != null) {
                        btnCancelListener.onClick(view);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // Without a cancel button the separator between the buttons is hidden.
            sep.setVisibility(View.GONE);
        }
    }

    /**
     * Same OK button that handleButtons configures; returns null if the dialog has not been shown.
     */
    private static Button getPositiveButton(AlertDialog dialog) {
        return ((Button) dialog.findViewById(R.id.layout_dialogbuttons_ok));
    }

    private static Button getNegativeButton(AlertDialog dialog) {
        return ((Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel));
    }

    /**
     * AlertDialog that, on every show, applies the theme's tint colour to all views under its
     * content. mTint of -1 means no tint, and since -1 is also opaque white, a white tint is
     * treated the same way.
     */
    public static class CustomDialog extends AlertDialog {
        private int mTint = -1;

        public CustomDialog(Context context) {
            super(context);
            init();
        }

        public CustomDialog(Context context, int theme) {
            super(context, theme);
            init();
        }

        /**
         * Skips init, so mTint stays -1 and nothing is tinted unless setTint is called.
         */
        public CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        private void init() {
            // Reads android:tint from the dialog's theme, falling back to -1 when the theme does
            // not define it.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.tint});
            mTint = a.getColor(0, -1);
            a.recycle();
        }

        @Override
        public void show() {
            super.show();
            // Tinting waits until after super.show, when the content views exist.
            setTint(mTint);
        }

        public void setTint(int color) {
            mTint = color;
            if (color != -1) {
                // Walks every descendant of the content view, not only its direct children.
                Iterator<View> it = iterator(android.R.id.content);
                while (it.hasNext()) {
                    tintView(it.next(), color);
                }
            }
        }

        /**
         * SRC_ATOP keeps each drawable's shape and alpha but replaces its colours. ImageView
         * drawables are mutated first so that other users of the same resource are not recoloured;
         * backgrounds are filtered in place.
         */
        private static void tintView(View v, int color) {
            if (v != null) {
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                if (v instanceof ImageView) {
                    Drawable d = ((ImageView) v).getDrawable();
                    if (d != null) {
                        d.mutate().setColorFilter(color, mode);
                    }
                } else {
                    Drawable d = v.getBackground();
                    if (d != null) {
                        d.setColorFilter(color, mode);
                    }
                }
            }
        }

        public Iterator<View> iterator(int resID) {
            // A null content view makes ChildrenIterator throw.
            ViewGroup vg = ((ViewGroup) findViewById(resID));
            return new ChildrenIterator<>(vg);
        }

        /**
         * Takes a snapshot at construction in depth-first pre-order. A content view holding a
         * layout with children A and B yields the layout, then A, then B. Later changes to the
         * view tree are not seen.
         */
        public static class ChildrenIterator<V extends View> implements Iterator<V> {

            ArrayList<V> mList;
            private int index;

            public ChildrenIterator(ViewGroup vg) {
                if (vg != null) {
                    init();
                    findChildrenAndAddToList(vg, mList);
                } else {
                    throw new RuntimeException("ChildrenIterator needs a Viewgroup != null to find its children");
                }
            }

            private void init() {
                mList = new ArrayList<>();
                index = 0;
            }

            public boolean hasNext() {
                return index < mList.size();
            }

            /**
             * Past the end, ArrayList.get throws IndexOutOfBoundsException.
             */
            public V next() {
                return mList.get(index++);
            }

            /**
             * Removes the last returned view from the snapshot only; the view hierarchy is
             * untouched.
             */
            public void remove() {
                mList.remove(--index);
            }

            private void findChildrenAndAddToList(ViewGroup vg, ArrayList<V> list) {
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    // Unchecked cast; V is erased, so nothing is checked at runtime.
                    list.add((V) child);
                    if (child instanceof ViewGroup) {
                        findChildrenAndAddToList((ViewGroup) child, list);
                    }
                }
            }


        }

        /**
         * The dialog is created in the constructor, and create returns that same instance every
         * time. Only the overridden setters reach it; other AlertDialog.Builder setters configure
         * the parent builder, which never builds anything.
         */
        public static class Builder extends AlertDialog.Builder {
            private CustomDialog mDialog;

            public Builder(Context context) {
                super(context);
                mDialog = new CustomDialog(context);
            }

            public Builder(Context context, int theme) {
                // The theme goes only to the CustomDialog; the parent builder keeps the default
                // theme.
                super(context);
                mDialog = new CustomDialog(context, theme);
            }

            public CustomDialog create() {
                return mDialog;
            }

            @Override
            public Builder setMessage(CharSequence message) {
                mDialog.setMessage(message);
                return this;
            }

            @Override
            public Builder setTitle(CharSequence title) {
                mDialog.setTitle(title);
                return this;
            }

            @Override
            public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
                return this;
            }

            @Override
            public Builder setView(View view) {
                mDialog.setView(view);
                return this;
            }
        }
    }

}
