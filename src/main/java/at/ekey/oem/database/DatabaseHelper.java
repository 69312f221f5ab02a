/*
 * Creates, resets and migrates the SQLite schema for the Access, Relay, User and BtDevice tables
 * through OrmLite, and seeds sample rows into them. onCreate builds all four tables and is reused
 * by resetDatabase after the drops. onUpgrade runs the numbered column migrations in ascending
 * order. The two fill methods insert a device through DatabaseManager, then users, relays and
 * access rights in that order.
 */
package at.ekey.oem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.FingerEnum;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Database name
     */
    private static final String DATABASE_NAME = "database.db";
    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 4;


    public DatabaseHelper(Context context) {
        // No cursor factory is passed. When DATABASE_VERSION is higher than the version stored on
        // the device, the open triggers onUpgrade with the two numbers.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // A failure here is rethrown unchecked, so the database open fails instead of continuing
        // with only some tables present.
        try {
            TableUtils.createTable(connectionSource, Access.class);
            TableUtils.createTable(connectionSource, Relay.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, BtDevice.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops all tables and creates them again, so the database is 'clean'.
     */
    public void resetDatabase() {
        try {
            // The true flag tells TableUtils to ignore errors. A table that does not exist yet is
            // therefore skipped instead of aborting the reset.
            TableUtils.dropTable(getConnectionSource(), Access.class, true);
            TableUtils.dropTable(getConnectionSource(), Relay.class, true);
            TableUtils.dropTable(getConnectionSource(), User.class, true);
            TableUtils.dropTable(getConnectionSource(), BtDevice.class, true);
            // onCreate only uses the connection source, which is why null is passed for the
            // SQLiteDatabase.
            onCreate(null, getConnectionSource());
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't reset database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies every schema migration between the old and the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The checks are independent ifs rather than else-ifs, so the steps chain. For example,
        // oldVersion 1 runs steps 2, 3 and 4; oldVersion 3 runs only step 4.
        if (oldVersion < newVersion) {
            if (oldVersion < 2) {
                upgradeVersion2();
            }

            if (oldVersion < 3) {
                upgradeVersion3();
            }

            if (oldVersion < 4) {
                upgradeVersion4();
            }
        }
    }

    private void upgradeVersion2() {
        try {
            // The column name must match the field that the User entity maps. A failed ALTER is
            // only printed, and the remaining upgrade steps still run.
            getDao(User.class).executeRawNoArgs("ALTER TABLE " +
                    "User" + " ADD COLUMN " +
                    "state" + " VARCHAR" + ";"); // migration from version 1 to version 2
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void upgradeVersion3() {
        try {
            // This adds the column that stores the device's company. Like the other steps, an
            // error is printed and does not stop later migrations.
            getDao(BtDevice.class).executeRawNoArgs("ALTER TABLE " +
                    "BtDevice" + " ADD COLUMN " +
                    "company" + " VARCHAR" + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void upgradeVersion4() {
        try {
            Dao<BtDevice, Long> dao = getDao(BtDevice.class);

            // Each column gets its own statement because SQLite's ALTER TABLE ADD COLUMN adds one
            // column per statement. If the first statement throws, the second is skipped, since
            // both share one try.
            dao.executeRawNoArgs("ALTER TABLE " +
                    "BtDevice" + " ADD COLUMN " +
                    "extFSSwVersion" + " VARCHAR" + ";");
            dao.executeRawNoArgs("ALTER TABLE " +
                    "BtDevice" + " ADD COLUMN " +
                    "extFSSerialNumber" + " VARCHAR" + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * create entry in 'Device' table
     */
    public void fillBtDeviceData() {
        // The device is built entirely from fixed constructor values.
        BtDevice device = new BtDevice("6030515", 4, "80164940120164",
                "1493231", "80004312120004", false,
                BrightnessEnum.BrightnessDimmed, 4455778554235698L, "1100110110000000", CompanyEnum.EKEY);

        try {
            // createDevice uses createIfNotExists, so calling this again with the same id does not
            // add a second row. Any SQLException is discarded without logging.
            DatabaseManager.getInstance().createDevice(device);
        } catch (SQLException e) {
        }
    }

    /**
     * create some dummy users, relays, and accesses
     */
    public void fillDummyData() {
        // The names come from string resources of the application context, so they follow the
        // device language.
        Context context = EkeyApplication.getApp();

        List<User> dummyUsers = new ArrayList<>();
        // The user ids 0 to 10 are fixed. Later access rights pick users by list position, which
        // here equals the id.
        dummyUsers.add(new User(0, context.getString(R.string.dummy_user_1)));
        dummyUsers.add(new User(1, context.getString(R.string.dummy_user_2)));
        dummyUsers.add(new User(2, context.getString(R.string.dummy_user_3)));
        dummyUsers.add(new User(3, context.getString(R.string.dummy_user_4)));
        dummyUsers.add(new User(4, context.getString(R.string.dummy_user_5)));
        dummyUsers.add(new User(5, context.getString(R.string.dummy_user_6)));
        dummyUsers.add(new User(6, context.getString(R.string.dummy_user_7)));
        dummyUsers.add(new User(7, context.getString(R.string.dummy_user_8)));
        dummyUsers.add(new User(8, context.getString(R.string.dummy_user_9)));
        dummyUsers.add(new User(9, context.getString(R.string.dummy_user_10)));
        dummyUsers.add(new User(10, context.getString(R.string.dummy_user_11)));

        try {
            Dao<User, Integer> dao = getDao(User.class);
            for (User user : dummyUsers) {
                // The inner try lets one failed insert (for example, an id already present) be
                // skipped while the rest continue. The outer catch only covers getDao failing.
                try {
                    dao.create(user);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<Relay> dummyRelays = new ArrayList<>();
        // MSL is selected if either the running application or the bundle settings report it. MSL
        // gets three door relays with ids 0 to 2. Otherwise there are five relays, the last with
        // id 14.
        if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany () == CompanyEnum.MSL)
        {
            dummyRelays.add(new Relay(0, context.getString(R.string.msl_single_finger_action), true, true, 2.0, Relay.RelayType.Door));
            dummyRelays.add(new Relay(1, context.getString(R.string.msl_permanent_finger_action), true, true, 5.0, Relay.RelayType.Door));
            dummyRelays.add(new Relay(2, context.getString(R.string.msl_block_lock_finger_action), true, true, 2.0, Relay.RelayType.Door));
        }
        else
        {
            dummyRelays.add(new Relay(0, context.getString(R.string.dummy_relay_1), true, true, 2.0, Relay.RelayType.Door));
            dummyRelays.add(new Relay(1, context.getString(R.string.dummy_relay_2), true, true, 5.0, Relay.RelayType.Garage));
            dummyRelays.add(new Relay(2, context.getString(R.string.dummy_relay_3), true, true, 2.0, Relay.RelayType.Alarm));
            dummyRelays.add(new Relay(3, context.getString(R.string.dummy_relay_4), true, true, 2.0, Relay.RelayType.Door));
            dummyRelays.add(new Relay(14, context.getString(R.string.dummy_relay_14), true, true, 2.0, Relay.RelayType.Adminberechtigung));
        }

        try {
            Dao<Relay, Integer> dao = getDao(Relay.class);
            for (Relay relay : dummyRelays) {
                try {
                    dao.create(relay);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<Access> dummyAccessRights = new ArrayList<>();
        // Indexes into the lists are list positions, not ids. dummyRelays.get(4) is the fifth
        // entry, which in the non-MSL list is the relay with id 14; the MSL list has no fifth.
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerLeftPointer, dummyRelays.get(0))); //relay 1
        // The first user gets nine fingers spread across the first three relays in the list.
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerLeftRing, dummyRelays.get(1))); //relay 2
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerLeftMiddle, dummyRelays.get(2))); //relay 3
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerLeftSmall, dummyRelays.get(0))); //relay 1
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerLeftThumb, dummyRelays.get(1))); //relay 2
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerRightPointer, dummyRelays.get(0))); //relay 1
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerRightRing, dummyRelays.get(1))); //relay 2
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerRightMiddle, dummyRelays.get(2))); //relay 3
        dummyAccessRights.add(new Access(dummyUsers.get(0), FingerEnum.FingerRightSmall, dummyRelays.get(0))); //relay 1

        // dummyUsers.get(5) and get(2) are list positions, so they are the users with ids 5 and 2.
        dummyAccessRights.add(new Access(dummyUsers.get(5), FingerEnum.FingerLeftThumb, dummyRelays.get(0))); //Relay 1
        dummyAccessRights.add(new Access(dummyUsers.get(2), FingerEnum.FingerLeftRing, dummyRelays.get(1))); //Relay 2
        // In the MSL case, 11 access rights are stored. In the other case, this adds a twelfth,
        // tying user id 2 to relay id 14.
        if (dummyRelays.size() > 4)
            dummyAccessRights.add(new Access(dummyUsers.get(2), FingerEnum.FingerLeftMiddle, dummyRelays.get(4))); //Relay admin

        try {
            // Access rights are inserted last, after users and relays, so the user and relay they
            // point to already have rows. Per-row failures are ignored the same way as above.
            Dao<Access, Integer> dao = getDao(Access.class);
            for (Access access : dummyAccessRights) {
                try {
                    dao.create(access);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
