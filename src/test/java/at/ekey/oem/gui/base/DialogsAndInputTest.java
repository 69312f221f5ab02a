/*
 * Builds the coupling-code screen in demo mode for a serial and uses it as host for each dialog
 * under test, reading the dialogs' views by their layout ids. Work that finishes later, the code
 * change and the GIF decoding, is awaited by idling the main looper in a loop capped at 10
 * seconds, so a result that never arrives fails an assertion instead of hanging. The last test
 * calls the screen's input filter and keyboard check directly.
 */
package at.ekey.oem.gui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.gui.screens.SecCodeActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.gui.widgets.SecureTextField;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

/**
 * The coupling-code screen and the app's dialogs as their layouts and strings build them, and the
 * input filter of the name fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndInputTest {

    private EkeyApplication app;
    private SecCodeActivity_ screen;

    @Before
    public void setUp() {
        app = EkeyApplication.getApp();
        // Demo mode is set before the service manager is created, so the service built here is the
        // demo one and the code change below needs no scanner.
        app.setDemoMode(true);
        HWServiceManager.createInstance();
        // The serial goes to the screen as the Intent's data.
        screen = Robolectric.buildActivity(SecCodeActivity_.class,
                new Intent(app, SecCodeActivity_.class).setData(Uri.parse("80012345678901"))).setup().get();
    }

    @Test
    public void couplingCodeScreenEnablesNextFromFourDigitsAndExplainsTheCode() {
        Button next = screen.findViewById(R.id.activity_sec_code_btnnext);
        // The PIN field lives inside the SecureTextField widget, so it is looked up within that
        // widget.
        EditText code = screen.findViewById(R.id.activity_sec_code_securetv1).findViewById(R.id.widget_securetextfield_editPin1);
        // Next stays off for three digits and turns on at four.
        code.setText("123");
        assertFalse(next.isEnabled());
        code.setText("1234");
        assertTrue(next.isEnabled());

        // The info button (android:onClick in the layout) opens a dialog with OK only.
        clickButtonWithText(screen.findViewById(android.R.id.content), app.getString(R.string.info));
        // The dialog the info click opened is the latest one shown.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_title_info), text(info, R.id.dialog_textonly_title));
        assertEquals(app.getString(R.string.dialog_textonly_message_couplingcode), text(info, R.id.dialog_textonly_tvMessage));
        // Cancel and its separator are hidden, leaving OK alone.
        assertEquals(View.GONE, info.findViewById(R.id.layout_dialogbuttons_cancel).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.layout_dialogbuttons_sep2).getVisibility());
        info.findViewById(R.id.layout_dialogbuttons_ok).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void secureCodeDialogAsksForSixDigitCouplingCodeAndChangesIt() {
        // Counts handler calls, so the test can tell that exactly one result arrived.
        AtomicInteger done = new AtomicInteger();
        // as SecCodeActivity calls it after a login with a code of other than 6 digits
        Dialogs.showSecurecodeDialog(screen, false, true, false, new ResultVoidHandler() {
            @Override
            protected void onResult(Void result) {
                done.incrementAndGet();
            }
        });
        // With these arguments only the coupling-code field shows; the other three fields and the
        // user-code switch are hidden.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_secure_title), text(dialog, R.id.dialog_securecode_title));
        assertEquals(app.getString(R.string.dialog_secure_seccode), text(dialog, R.id.widget_securedialog_tvMessage3));
        for (int id : new int[]{R.id.widget_securedialog_securetv1, R.id.widget_securedialog_securetv2, R.id.widget_securedialog_securetv4, R.id.widget_security_dialog_usercode_switch}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        Button change = dialog.findViewById(R.id.layout_dialogbuttons_ok);
        assertEquals(app.getString(R.string.change), change.getText().toString());
        EditText coupling = ((SecureTextField) dialog.findViewById(R.id.widget_securedialog_securetv3)).findViewById(R.id.widget_securetextfield_editPin1);
        // Change stays off for an empty or three-digit code and turns on at six digits.
        assertFalse(change.isEnabled());
        coupling.setText("123");
        assertFalse(change.isEnabled());
        coupling.setText("654321");
        assertTrue(change.isEnabled());

        change.performClick();
        // The change finishes later, so the main looper is idled until the handler runs or 10
        // seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One callback, after which the dialog is closed.
        assertEquals(1, done.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void seekBarDialogShowsPercentAndFinishesOnlyAtHundred() {
        // The version is appended to the download message after a space; no listener is passed.
        SeekBar bar = Dialogs.showSeekBarDialog(screen, "2.1.0", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_seek_downloadFirmware) + " 2.1.0", text(dialog, R.id.dialog_seekbar_tvMessage));
        Button finish = dialog.findViewById(R.id.layout_dialogbuttons_ok);
        bar.setProgress(50);
        // The percent text follows the progress: 50 shows "50%".
        assertEquals("50%", text(dialog, R.id.dialog_seekbar_tvPercent));
        // Finish stays off below 100 and turns on at 100, and clicking it closes the dialog.
        assertFalse(finish.isEnabled());
        bar.setProgress(100);
        assertTrue(finish.isEnabled());
        finish.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoDialogOffersCancelOnlyAndRunsItsListener() {
        AtomicInteger cancelled = new AtomicInteger();
        Dialogs.showVideoDialog(screen, true, v -> cancelled.incrementAndGet());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_video_scanrfid), text(dialog, R.id.dialog_rfid_video_title));
        // the enrollment animation (assets/enrollment_rfid.gif) is decoded and shown
        ImageView animation = dialog.findViewById(R.id.dialog_rfid_animation_view);
        // Decoding the GIF finishes later, so the main looper is idled until the image has a
        // drawable or 10 seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (animation.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(animation.getDrawable() instanceof GifDrawable);
        // The cancel slot is hidden; the OK button, relabelled Cancel, is the one that runs the
        // listener and closes the dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_dialogbuttons_cancel).getVisibility());
        Button cancel = dialog.findViewById(R.id.layout_dialogbuttons_ok);
        assertEquals(app.getString(R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        assertEquals(1, cancelled.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nameFilterTakesPrintableAsciiAndDeletionAndRejectsOtherLetters() {
        EditText field = new EditText(screen);
        // Printable ASCII passes unchanged, and empty input, as a deletion gives, passes too,
        // neither showing a warning.
        assertEquals("Anna 1-2!", screen.validateAscii("Anna 1-2!", field).toString());
        assertEquals("", screen.validateAscii("", field).toString());
        // Either no dialog has been shown yet or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // One non-ASCII letter empties the whole input and shows the warning dialog, which keeps
        // its Cancel button.
        assertEquals("", screen.validateAscii("Jörg", field).toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.input_warning_text), text(dialog, R.id.dialog_textonly_tvMessage));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_dialogbuttons_cancel).getVisibility());

        // A Russian keyboard subtype names its country too; the field then asks the IME for ASCII.
        shadowOf(screen.getSystemService(InputMethodManager.class)).setCurrentInputMethodSubtype(
                new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("ru_RU").build());
        screen.changeInputTypeIfRussian(field);
        // The whole options value is compared, so no other IME flag may be set.
        assertEquals(EditorInfo.IME_FLAG_FORCE_ASCII, field.getImeOptions());
    }

    /**
     * Reads a dialog view's text by its id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Finds a view by its visible label; exactly one view may carry it, so the click cannot land
     * on another.
     */
    private static void clickButtonWithText(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }
}
