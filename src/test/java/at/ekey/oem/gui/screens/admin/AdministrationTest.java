/*
 * Exercises the administration screens in demo mode under Robolectric's paused looper, so posted
 * work runs only when a test idles the main looper. setUp gives each test a fresh state: the
 * database singleton is dropped, demo mode is turned on, the hardware service instance is created
 * and the database is seeded with device and dummy data. Tests build activities directly or from
 * intents taken off a parent's shadow and hand child results back with receiveResult. They then
 * check lists, dialogs and stored rows. Demo answers come from background threads, so await keeps
 * idling until a condition holds or twenty seconds pass. swipeLeft and tapArea synthesize touch
 * sequences for the pager and the hand picture.
 */
package at.ekey.oem.gui.screens.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.AccessRightDetailActivity_;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.ImageMap;

/**
 * Administration in demo mode: pages, users and their access rights, relays.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdministrationTest {

    /**
     * The current test's application, used for demo mode, string lookups and the database helper.
     */
    private EkeyApplication app;

    @Before
    public void setUp() throws Exception {
        // Each test has a new application and database file; drop the singleton bound to the last.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = EkeyApplication.getApp();
        // Set before any activity is built, so screens see demo mode from their first start.
        app.setDemoMode(true);
        HWServiceManager.createInstance();
        // Seeds the fresh database with the users, rights and relays the assertions count on:
        // eleven users, four relays, user 5 with one right.
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.fillBtDeviceData();
        helper.fillDummyData();
        BundleSettings.setSerialnumber("80164940120164");
    }

    @Test
    public void administrationShowsThreeTitledPagesThatSwipe() {
        HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class).setup().get();
        idle();
        // Three pages, in the order users, access rights, scanner.
        assertEquals(3, home.mAdapter.getCount());
        assertEquals(app.getString(R.string.title_usermgmt), home.mAdapter.getPageTitle(0));
        assertEquals(app.getString(R.string.title_accessmgmt), home.mAdapter.getPageTitle(1));
        assertEquals(app.getString(R.string.title_fingerscan), home.mAdapter.getPageTitle(2));
        // A synthetic drag to the left moves the pager from page 0 to page 1.
        swipeLeft(home.mPager);
        assertEquals(1, home.mPager.getCurrentItem());
    }

    @Test
    public void upArrowLeavesTheAdministrationFromEveryPage() {
        for (int page = 0; page < 3; page++) {
            // A new activity per page, since the previous one is finishing after its up click.
            HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class).setup().get();
            home.mPager.setCurrentItem(page);
            idle();
            assertTrue(homeAsUp(home));
            assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
            assertTrue("page " + page, home.isFinishing());
        }
    }

    @Test
    public void usersPageFiltersByNameAndLocksPagingWhileSearching() throws Exception {
        HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class).setup().get();
        ListView list = home.findViewById(R.id.fragment_user_list);
        // The eleven dummy users load asynchronously.
        await(() -> list.getAdapter().getCount() == 11);

        EditText search = home.findViewById(R.id.fragment_user_txt_search);
        // While the search field has focus the up arrow is hidden and paging is locked, so the
        // swipe below leaves the pager on page 0.
        search.requestFocus();
        assertFalse(homeAsUp(home));
        swipeLeft(home.mPager);
        assertEquals(0, home.mPager.getCurrentItem());
        search.setText("an");
        // The filter matches parts of names regardless of case: "an" finds "Anna" as well as
        // "Hannes".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Anna", ((User) list.getAdapter().getItem(0)).getName());
        assertEquals("Hannes", ((User) list.getAdapter().getItem(1)).getName());
        // Done ends the search, which restores the up arrow and unlocks swiping.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(homeAsUp(home));
        swipeLeft(home.mPager);
        assertEquals(1, home.mPager.getCurrentItem());

        // A tapped user opens its details; an OK from there reloads the list.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult details = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UserDetailsActivity_.class.getName(), details.intent.getComponent().getClassName());
        assertEquals("Hannes", ((User) details.intent.getParcelableExtra("at.bluesource.ekey.userdetails_user")).getName());
        // Adds a matching user behind the screen, so the reload triggered by the OK result must
        // show three matches.
        DatabaseManager.getInstance().createUser(new User(20, "Hanna"));
        shadowOf(home).receiveResult(details.intent, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void newUserWithoutNameShowsMissingNameError() {
        UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class).setup().get();
        // A new user cannot get rights before it has a name and cannot be deleted before it is
        // saved.
        assertFalse(details.findViewById(R.id.activity_user_details_btn_newaccess).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.activity_user_details_btn_deleteuser).getVisibility());
        finishButton(details).performClick();
        assertEquals(app.getString(R.string.error_missing_username), dialogText());
    }

    @Test
    public void newUserGetsLeftThumbFromHandPictureAndIsSaved() throws Exception {
        UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class).setup().get();
        ((EditText) details.findViewById(R.id.activity_user_details_txt_name)).setText("Anna");
        // With a name entered, adding a right opens the right screen for a result.
        details.findViewById(R.id.activity_user_details_btn_newaccess).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();

        AccessRightDetailActivity_ right = Robolectric.buildActivity(AccessRightDetailActivity_.class, started.intent).setup().get();
        Spinner relays = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_relay);
        // The relay spinner is filled asynchronously with the four relays.
        await(() -> relays.getCount() == 4);
        // Point (132, 121) on the 300-wide map lies on the left thumb; tapping it sets the finger
        // spinner and shows that finger's marker.
        tapArea(right.findViewById(R.id.mImageMap), 132, 121);
        idle();
        Spinner fingers = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_finger);
        assertEquals(FingerEnum.FingerLeftThumb, fingers.getSelectedItem());
        assertEquals(View.VISIBLE, right.findViewById(R.id.finger_left_1).getVisibility());

        // Scanning asks for confirmation first. The demo scan then succeeds in the background and
        // sets RESULT_OK before the success dialog appears.
        right.findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger).performClick();
        clickDialog(R.id.layout_dialogbuttons_ok);
        await(() -> shadowOf(right).getResultCode() == Activity.RESULT_OK);
        assertEquals(app.getString(R.string.dialog_textonly_message_scanfingersuccess), dialogText());
        // Dismissing the success dialog finishes the right screen.
        clickDialog(R.id.layout_dialogbuttons_ok);
        assertTrue(right.isFinishing());
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(right).getResultIntent());
        ListView rights = details.findViewById(R.id.activity_user_details_accesslist);
        await(() -> rights.getAdapter().getCount() == 1);

        // Leaving the unsaved user with a right asks first; cancel stays.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(app.getString(R.string.warning_notsaving), dialogText());
        clickDialog(R.id.layout_dialogbuttons_cancel);
        assertFalse(details.isFinishing());

        // Saving now succeeds and finishes with RESULT_OK.
        finishButton(details).performClick();
        await(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Two users named Anna: one from the dummy data and the one just saved.
        List<User> annas = DatabaseManager.getInstance().getUserDao().queryForEq("name", "Anna");
        assertEquals(2, annas.size());
        // Takes the second entry's id when the first has id 0, otherwise the first's, so the user
        // with id 0 is never picked.
        int id = annas.get(0).getId() == 0 ? annas.get(1).getId() : annas.get(0).getId();
        List<Access> saved = DatabaseManager.getInstance().getAccessDao().queryForEq("user_id", id);
        assertEquals(1, saved.size());
        assertEquals(FingerEnum.FingerLeftThumb, saved.get(0).getFingerId());
        // Relay 0 is the spinner's default, since only the finger was chosen.
        assertEquals(0, saved.get(0).getRelayId());
    }

    @Test
    public void deletingTheRightAndThenTheUser() throws Exception {
        // User 5 from the dummy data starts with exactly one access right.
        User felix = DatabaseManager.getInstance().getUserDao().queryForId(5);
        Intent intent = UserDetailsActivity_.intent(app).mUser(felix).get();
        UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class, intent).setup().get();
        ListView rights = details.findViewById(R.id.activity_user_details_accesslist);
        await(() -> rights.getAdapter().getCount() == 1);

        // Delete on the right's cell asks to confirm, and OK removes the right from the list.
        rights.getAdapter().getView(0, null, rights).findViewById(R.id.cell_common_access_delete).performClick();
        assertEquals(app.getString(R.string.warning_access_delete), dialogText());
        clickDialog(R.id.layout_dialogbuttons_ok);
        await(() -> rights.getAdapter().getCount() == 0);

        // Deleting the user also asks to confirm; afterwards the screen finishes with RESULT_OK
        // and user 5 is gone from the database.
        details.findViewById(R.id.activity_user_details_btn_deleteuser).performClick();
        clickDialog(R.id.layout_dialogbuttons_ok);
        await(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertNull(DatabaseManager.getInstance().getUserDao().queryForId(5));
    }

    @Test
    public void relaysPageListsRelaysAndShowsAnEditedRelay() throws Exception {
        MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_tab_administration);
        // Kept so the administration result can be returned to the main screen at the end.
        ShadowActivity.IntentForResult administration = shadowOf(main).getNextStartedActivityForResult();
        // Opens the administration on page index 1 through the generated intent builder.
        Intent intent = HomeViewPagerActivity_.intent(app).mPageIndex(1).get();
        HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class, intent).setup().get();
        ListView list = home.findViewById(R.id.fragment_relays_list);
        // The adapter stays null until the page has loaded, so it is checked before counting.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            // Relays are listed in id order, 0 to 3.
            assertEquals(i, ((Relay) list.getAdapter().getItem(i)).getId());
        }

        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        RelayDetailActivity_ relay = Robolectric.buildActivity(RelayDetailActivity_.class, started.intent).setup().get();
        idle();
        // A plain relay shows the switching-time settings.
        assertEquals(View.VISIBLE, relay.findViewById(R.id.layout_switching_time).getVisibility());
        ((EditText) relay.findViewById(R.id.activity_relay_detail_txt_name)).setText("Gate");
        ((SeekBar) relay.findViewById(R.id.activity_relay_detail_seek)).setProgress(15);
        ((Spinner) relay.findViewById(R.id.activity_relay_detail_spinner_img)).setSelection(Relay.RelayType.Garage.getRelayTypeId());
        // Lets the seek bar and spinner listeners' posted updates run before saving.
        idle();
        finishButton(relay).performClick();
        await(relay::isFinishing);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The reload after the OK result is asynchronous, so the test waits until relay 0 carries
        // the new name.
        await(() -> "Gate".equals(((Relay) list.getAdapter().getItem(0)).getName()));

        View cell = list.getAdapter().getView(0, null, list);
        // Progress 15 is shown and stored as 1.5 s: the seek bar counts tenths of a second.
        assertEquals("1.5 s", ((TextView) cell.findViewById(R.id.cell_common_txt_text)).getText().toString());
        Relay stored = DatabaseManager.getInstance().getRelaysDao().queryForId(0);
        assertEquals(Relay.RelayType.Garage, stored.getRelayType());
        assertEquals(1.5, stored.getSwitchTime(), 0.0);

        // A double relay has no switching-time settings.
        Relay other = DatabaseManager.getInstance().getRelaysDao().queryForId(1);
        // Changed only in memory and passed in the intent; the stored relay 1 stays as it was.
        other.setRelayType(Relay.RelayType.Double);
        RelayDetailActivity_ doubleRelay = Robolectric.buildActivity(RelayDetailActivity_.class,
                RelayDetailActivity_.intent(app).mRelay(other).get()).setup().get();
        assertEquals(View.GONE, doubleRelay.findViewById(R.id.layout_switching_time).getVisibility());

        // Back on the main screen, the grid shows the edited relay.
        shadowOf(main).receiveResult(administration.intent, Activity.RESULT_CANCELED, null);
        // Lets the main screen react to the returned result before the grid is checked.
        idle();
        GridView grid = main.findViewById(R.id.fragment_openrelay_gridview);
        await(() -> grid.getAdapter().getCount() == 4);
        View gridCell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Gate", ((TextView) gridCell.findViewById(R.id.cell_grid_openrelay_name)).getText().toString());
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // demo answers come from background threads
    private static void await(BooleanSupplier done) {
        // Twenty seconds of wall time. Between checks it idles the main looper and sleeps 10 ms,
        // and it fails with a message once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            idle();
            SystemClock.sleep(10);
        }
    }

    private static boolean homeAsUp(AppCompatActivity activity) {
        // True only while the up flag is set in the action bar's display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static View finishButton(AppCompatActivity activity) {
        // The finish action is a view in the action bar's custom layout, not a menu item.
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_finish_only);
    }

    private static String dialogText() {
        // Idles first, so a dialog shown from posted work exists. Fails with NullPointerException
        // when no dialog was ever shown.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_textonly_tvMessage)).getText().toString();
    }

    private static void clickDialog(int buttonId) {
        // Idles afterwards, so the click's effects, such as finishing or reloading, run before the
        // next check.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    private static void swipeLeft(View pager) {
        // Starts at 90% of the width at mid height and moves left by 10% eight times, ending at
        // 10%. That makes a drag across 80% of the width over 90 ms.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Taps the picture at a point given in the coordinates of its area map (300 wide).
     */
    static void tapArea(ImageMap map, float mapX, float mapY) {
        // The scale is the drawable's intrinsic width over 300. For a 600-wide drawable (132, 121)
        // becomes (264, 242); the image matrix then maps that into view pixels, and padding is
        // added.
        float scale = map.getDrawable().getIntrinsicWidth() / 300f;
        float[] p = {mapX * scale, mapY * scale};
        map.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + map.getPaddingLeft(), p[1] + map.getPaddingTop(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0] + map.getPaddingLeft(), p[1] + map.getPaddingTop(), 0));
    }
}
