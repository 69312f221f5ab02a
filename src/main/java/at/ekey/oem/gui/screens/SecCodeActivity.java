/*
 * Lets the user enter a security code, checked for a minimum of four digits before Next is
 * enabled, and sends it with the intent's data URI to HWServiceManager.loginSecCode. On success
 * the same URI is returned as an OK result, straight away for a six-digit code or after a
 * confirmation dialog otherwise. On failure the field is cleared and the error is mapped to a
 * specific dialog. Back handling is registered in onCreate through the API 33+ dispatcher or the
 * androidx dispatcher, and routes through handleBackButton.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.gui.widgets.SecureTextField;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

public class SecCodeActivity extends BaseActivity {

    /**
     * Assigned by the subclass from the layout; null until the content view is set, so afterViews
     * and checkCode need it bound first.
     */
    SecureTextField mSecureTextfield;

    Button mBtnNext;

    /**
     * Only one of these two callbacks is set, chosen by SDK level in
     * createAndRegisterBackCallback; the other stays null.
     */
    private OnBackInvokedCallback backCallbackModern;

    private OnBackPressedCallback backCallbackLegacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar_top));
        // The action bar background is applied before the base onCreate runs.
        super.onCreate(savedInstanceState);

        useActionBarLogoOnly();

        // Registering here means every back gesture reaches handleBackButton instead of the
        // default behaviour.
        createAndRegisterBackCallback();
    }

    private void handleBackButton() {
        // When a serial number is stored (anything but "-1"), back only sends the task to the
        // background, so this screen cannot be skipped. Otherwise the callback is removed and back
        // is re-dispatched, giving the default behaviour.
        if (!BundleSettings.getSerialnumber().equals("-1"))
            moveTaskToBack(true);
        else
            unregisterAndTriggerBackCallback();

    }

    /**
     * Runs once views are bound; Next stays disabled until the field reports at least four digits,
     * and is disabled again whenever the count drops below that.
     */
    void afterViews() {
        mBtnNext.setEnabled(false);
        mSecureTextfield.setMinLength(4);
        mSecureTextfield
                .setOnEnoughCodeListener(new SecureTextField.OnEnoughCodenumbersListener() {

                    @Override
                    public void onNotEnoughCode() {
                        mBtnNext.setEnabled(false);

                    }

                    @Override
                    public void onEnoughCodeChecked() {
                        mBtnNext.setEnabled(true);
                    }
                });
    }

    public void showInfoDialog(View v) {
        Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.dialog_title_info), getString(R.string.dialog_textonly_message_couplingcode), null, null, getString(R.string.ok), null);
    }

    void nextClicked() {
        checkCode();
    }

    private void checkCode() {
        final String secureCode = mSecureTextfield.getSecureCode();
        // The incoming data URI is both the login target and the payload returned to the caller on
        // success.
        final String data = getIntent().getData().toString();
        final Intent resultIntent = new Intent();
        resultIntent.setData(Uri.parse(data));

        HWServiceManager.getInstance().loginSecCode(data, secureCode, new ResultDeviceHandler() {


            @Override
            protected void onResult(BtDevice result) {
                // A six-digit code finishes at once; any other accepted length (e.g. four digits)
                // first shows the security-code dialog and finishes only from its callback.
                if (secureCode.length() == 6) {
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    Dialogs.showSecurecodeDialog(SecCodeActivity.this, false, true, false, new ResultVoidHandler() {

                        @Override
                        protected void onResult(Void result) {
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    });
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // The entered code is wiped on every error, so a retry always starts from an empty
                // field.
                mSecureTextfield.clear();
                // handleBtError gets the first chance; only when it returns false are HWException
                // types mapped to dialogs. Each matched type returns early, and any other type or
                // exception falls through to handleUnknownError.
                if (!SecCodeActivity.this.handleBtError(e)) {
                    if (e instanceof HWException) {
                        if (((HWException) e).getErrorType() == HWExceptionEnum.AccessDenied) {
                            Dialogs.showTextOnlyDialog(SecCodeActivity.this, SecCodeActivity.this.getString(R.string.error), SecCodeActivity.this.getString(R.string.dialog_textonly_message_invalidcode), null, null, SecCodeActivity.this.getString(R.string.ok), null);
                            return;
                        } else if (((HWException) e).getErrorType() == HWExceptionEnum.AccessBlocked) {
                            Dialogs.showTextOnlyDialog(SecCodeActivity.this, SecCodeActivity.this.getString(R.string.error), SecCodeActivity.this.getString(R.string.dialog_textonly_message_codeoftenwrong), null, null, SecCodeActivity.this.getString(R.string.ok), null);
                            return;
                        } else if (((HWException) e).getErrorType() == HWExceptionEnum.AccessProtected) {
                            Dialogs.showTextOnlyDialog(SecCodeActivity.this, SecCodeActivity.this.getString(R.string.error), SecCodeActivity.this.getString(R.string.dialog_textonly_message_accessprotected), null, null, SecCodeActivity.this.getString(R.string.ok), null);
                            return;
                        } else if (((HWException) e).getErrorType() == HWExceptionEnum.PairControlUnitFirst) {
                            Dialogs.showTextOnlyDialog(SecCodeActivity.this, SecCodeActivity.this.getString(R.string.error), SecCodeActivity.this.getString(R.string.dialog_textonly_message_paircontrolunit), null, null, SecCodeActivity.this.getString(R.string.ok), null);
                            return;
                        } else if (((HWException) e).getErrorType() == HWExceptionEnum.EnterCodeOnControlUnit) {
                            Dialogs.showTextOnlyDialog(SecCodeActivity.this, SecCodeActivity.this.getString(R.string.error), SecCodeActivity.this.getString(R.string.dialog_textonly_message_entercodecontrolunit), null, null, SecCodeActivity.this.getString(R.string.ok), null);
                            return;
                        }
                    }
                    SecCodeActivity.this.handleUnknownError(e);
                }
            }
        });

    }

    private void createAndRegisterBackCallback() {
        // API 33 (Tiramisu) and later use the platform OnBackInvokedDispatcher; earlier versions
        // use the androidx dispatcher tied to this activity's lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallbackModern = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBackButton();
                }
            };

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backCallbackModern
            );
        } else {
            backCallbackLegacy = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackButton();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backCallbackLegacy);
        }
    }

    /**
     * Removing or disabling the callback before calling onBackPressed is required, otherwise the
     * re-dispatched back would land in handleBackButton again instead of the default handling.
     */
    private void unregisterAndTriggerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallbackModern);
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            backCallbackLegacy.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }

    }

}
