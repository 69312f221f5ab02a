package at.ekey.oem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.UserStateEnum;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Each test has a new application and database file; drop the singleton bound to the last.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void seedDemo() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(EkeyApplication.getApp());
        helper.fillBtDeviceData();
        helper.fillDummyData();
        db = DatabaseManager.getInstance();
    }

    @Test
    public void demoSeedingFillsDeviceUsersRelaysAndRights() throws Exception {
        seedDemo();
        BtDevice device = db.getDevice();
        assertEquals("80164940120164", device.getSerialNumber());
        assertEquals(BrightnessEnum.BrightnessDimmed, device.getBrightness());
        assertEquals(CompanyEnum.EKEY, device.getCompany());
        assertTrue(device.hasRFID() && device.isHasAdminFinger() && device.isRelayModifyEnabled());

        assertEquals(11, users().size());
        assertEquals(5, relays().size());
        List<Access> anna = rightsByUser(0);
        assertEquals(9, anna.size());
        assertEquals("Front door", anna.get(0).getRelay().getName());
        assertEquals("left index finger", anna.get(0).getFingerName());
        List<Access> admin = rightsByRelay(14);
        assertEquals(1, admin.size());
        assertEquals("Clara", admin.get(0).getUser().getName());
        assertEquals(FingerEnum.FingerLeftMiddle, admin.get(0).getFingerId());
    }

    @Test
    public void demoSeedingUnderMslHasItsThreeRelaysAndNoAdminRight() throws Exception {
        EkeyApplication.getApp().setCompany(CompanyEnum.MSL);
        seedDemo();
        assertEquals(3, relays().size());
        assertEquals(9, rightsByUser(0).size());
        assertEquals(1, rightsByUser(2).size());
    }

    @Test
    public void createsUpdatesAndDeletesUsersRelaysAndRights() throws Exception {
        seedDemo();
        User zoe = new User(20, "Zoe");
        db.createUser(zoe);
        zoe.setName("Zora");
        zoe.setState(UserStateEnum.INACTIVE);
        db.updateUser(zoe);
        Relay door = relays().get(0);
        door.setName("Main");
        db.updateRelay(door);
        db.createAccess(new Access(zoe, FingerEnum.RFID, door));

        Access stored = rightsByUser(20).get(0);
        assertEquals("Main", stored.getRelay().getName());
        assertEquals("Zora", stored.getUser().getName());
        assertEquals(UserStateEnum.INACTIVE, stored.getUser().getState());
        stored.setFingerId(FingerEnum.FingerRightThumb);
        db.updateAccess(stored);
        assertEquals(FingerEnum.FingerRightThumb, rightsByUser(20).get(0).getFingerId());
        db.deleteAccess(stored);
        assertTrue(rightsByUser(20).isEmpty());

        // Deleting a user takes its rights with it.
        db.createAccess(new Access(zoe, FingerEnum.RFID, door));
        int doorRights = rightsByRelay(door.getId()).size();
        db.deleteUser(20);
        assertEquals(11, users().size());
        assertEquals(doorRights - 1, rightsByRelay(door.getId()).size());
    }

    @Test
    public void replacesUsersRelaysAndRightsFromDeviceLists() throws Exception {
        seedDemo();
        User ben = users().get(1);
        ben.setImg(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.updateUser(ben);

        db.updateUsers(new ResultListUserHandler().tryParse(
                "200\n[{\"id\":1,\"name\":\"Ben B\"},{\"id\":30,\"name\":\"Nora\",\"state\":\"INACTIVE\"}]\u0004"));
        List<User> users = users();
        assertEquals(2, users.size());
        assertEquals("Ben B", users.get(0).getName());
        assertNotNull(users.get(0).getImg());
        assertEquals(UserStateEnum.INACTIVE, users.get(1).getState());

        db.updateRelays(new ResultListRelayHandler().tryParse(
                "200\n[{\"id\":0,\"used\":true,\"switchTime\":6},{\"id\":5,\"switchTime\":2}]\u0004"));
        // Known relays keep their names, new ones get the default name, relays the device no
        // longer has are gone, the admin relay stays.
        List<Relay> relays = relays();
        assertEquals(3, relays.size());
        assertEquals("Front door", relays.get(0).getName());
        assertEquals(3.0, relays.get(0).getSwitchTime(), 0.0);
        String relay6 = EkeyApplication.getApp().getString(R.string.relay_default_name, 6);
        assertEquals(relay6, relays.get(relays.size() - 2).getName());
        assertEquals(14, relays.get(relays.size() - 1).getId());

        List<Access> fromDevice = new ResultListAccessHandler().tryParse("200\n["
                + "{\"userId\":1,\"fingerId\":4,\"relayId\":0},{\"userId\":1,\"fingerId\":10,\"relayId\":5},"
                + "{\"userId\":30,\"fingerId\":0,\"relayId\":0}]\u0004");
        db.updateAccessRightsByUser(fromDevice, 1);
        List<Access> benRights = rightsByUser(1);
        assertEquals(2, benRights.size());
        assertEquals(FingerEnum.FingerLeftThumb, benRights.get(0).getFingerId());
        assertEquals(relay6, benRights.get(1).getRelay().getName());
        assertTrue(rightsByUser(30).isEmpty());

        db.updateAccessRightsByRelay(fromDevice, 0);
        List<Access> frontDoor = rightsByRelay(0);
        assertEquals(2, frontDoor.size());
        assertEquals("Nora", frontDoor.get(1).getUser().getName());
        assertEquals(FingerEnum.FingerLeftSmall, frontDoor.get(1).getFingerId());
    }

    @Test
    public void upgradeFromVersion1KeepsRowsAndAddsColumns() throws Exception {
        File file = EkeyApplication.getApp().getDatabasePath("database.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, name VARCHAR, img BLOB)");
        old.execSQL("CREATE TABLE relay (id INTEGER PRIMARY KEY, name VARCHAR, switchedOffAfterBoot SMALLINT,"
                + " used SMALLINT, switchTime DOUBLE PRECISION, relayType VARCHAR)");
        old.execSQL("CREATE TABLE access (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, fingerId VARCHAR,"
                + " relay_id INTEGER)");
        old.execSQL("CREATE TABLE btdevice (id BIGINT PRIMARY KEY, swVersion VARCHAR, configuredHW INTEGER,"
                + " serialNumber VARCHAR, deviceSwVersion VARCHAR, deviceSerialNumber VARCHAR, microPlus SMALLINT,"
                + " brightness VARCHAR, features VARCHAR)");
        old.execSQL("INSERT INTO user (id, name) VALUES (?, ?)", new Object[]{7, "Olga"});
        old.execSQL("INSERT INTO relay VALUES (?, ?, ?, ?, ?, ?)", new Object[]{3, "Gate", 1, 1, 2.0, "Garage"});
        old.execSQL("INSERT INTO access (user_id, fingerId, relay_id) VALUES (?, ?, ?)",
                new Object[]{7, "FingerRightThumb", 3});
        old.execSQL("INSERT INTO btdevice VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{1L, "6030515", 4,
                "80164940120164", "1493231", "80004312120004", 0, "BrightnessOff", "1100110110000000"});
        old.setVersion(1);
        old.close();

        db = DatabaseManager.getInstance();
        User olga = users().get(0);
        assertEquals("Olga", olga.getName());
        assertEquals(UserStateEnum.ACTIVE, olga.getState());
        Access right = rightsByUser(7).get(0);
        assertEquals("Gate", right.getRelay().getName());
        assertEquals(FingerEnum.FingerRightThumb, right.getFingerId());
        BtDevice device = db.getDevice();
        assertEquals(BrightnessEnum.BrightnessOff, device.getBrightness());
        assertNull(device.getCompany());

        // The columns the migrations add take values.
        olga.setState(UserStateEnum.INACTIVE);
        db.updateUser(olga);
        device.setCompany(CompanyEnum.MSL);
        device.setExtFSSwVersion("7");
        device.setExtFSSerialNumber("80");
        db.getDeviceDao().update(device);
        assertEquals(UserStateEnum.INACTIVE, users().get(0).getState());
        assertEquals(CompanyEnum.MSL, db.getDevice().getCompany());
        assertEquals("80", db.getDevice().getExtFSSerialNumber());
    }

    private List<User> users() throws Exception {
        final List<User> out = new ArrayList<>();
        db.getUser(new ResultListUserHandler() {
            @Override
            protected void onDbResult(List<User> result) {
                out.addAll(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private List<Relay> relays() throws Exception {
        final List<Relay> out = new ArrayList<>();
        db.getRelays(new ResultListRelayHandler() {
            @Override
            protected void onDbResult(List<Relay> result) {
                out.addAll(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private List<Access> rightsByUser(int userId) throws Exception {
        final List<Access> out = new ArrayList<>();
        db.getAccessRightsByUser(userId, collect(out));
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private List<Access> rightsByRelay(int relayId) throws Exception {
        final List<Access> out = new ArrayList<>();
        db.getAccessRightsByRelay(relayId, collect(out));
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private static ResultListAccessHandler collect(final List<Access> out) {
        return new ResultListAccessHandler() {
            @Override
            protected void onDbResult(List<Access> result) {
                out.addAll(result);
            }
        };
    }
}
