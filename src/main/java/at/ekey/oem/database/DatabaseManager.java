package at.ekey.oem.database;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lazily created singleton holding the four DAOs. All database access in this class goes through
 * them.
 */
public class DatabaseManager
{
    Dao<User, Integer> mUserDao;

    Dao<Access, Integer> mAccessDao;

    Dao<Relay, Integer> mRelaysDao;

    Dao<BtDevice, Long> mDeviceDao;


    /**
     * If getDao fails, the stack trace is printed and the matching DAO field stays null.
     */
    protected DatabaseManager() {
        try {
            DatabaseHelper helper = new DatabaseHelper(EkeyApplication.getApp());
            mUserDao = helper.getDao(User.class);
            mAccessDao = helper.getDao(Access.class);
            mRelaysDao = helper.getDao(Relay.class);
            mDeviceDao = helper.getDao(BtDevice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Dao<User, Integer> getUserDao()
    {
        return mUserDao;
    }

    public Dao<Access, Integer> getAccessDao()
    {
        return mAccessDao;
    }

    public Dao<Relay, Integer> getRelaysDao()
    {
        return mRelaysDao;
    }

    public Dao<BtDevice, Long> getDeviceDao()
    {
        return mDeviceDao;
    }

    private static DatabaseManager instance;
    public static DatabaseManager getInstance()
    {
        // Created on the first call. Every later call returns the same instance and the same DAOs.
        if (instance == null)
            instance = new DatabaseManager();
        return instance;
    }


    /**
     * @return one 'BtDevice' entry from database
     * @throws SQLException
     */
    public BtDevice getDevice() throws SQLException {
        // Returns only the first stored device. An empty table is reported as an SQLException, so
        // callers handle it like any other database error.
        List<BtDevice> devices = mDeviceDao.queryForAll();
        if (devices.size() <= 0)
            throw new SQLException("No device found in db");

        return devices.get(0);
    }

    /**
     * stores the device if it is not already in the database
     *
     * @param device
     * @throws SQLException
     */
    public void createDevice(BtDevice device) throws SQLException {
        // If a row with the same id already exists, nothing is written, so changed fields of that
        // device are not saved here.
        mDeviceDao.createIfNotExists(device);
    }


    /**
     * passes all stored users, sorted by name, to the handler
     *
     * @param resultListUserHandler
     * @throws SQLException
     */
    public void getUser(ResultListUserHandler resultListUserHandler) throws SQLException {
        QueryBuilder<User, Integer> queryBuilder = mUserDao.queryBuilder();
        // Raw ORDER BY so names sort without regard to case, for example "anna" before "Bert".
        queryBuilder.orderByRaw("name COLLATE NOCASE");
        PreparedQuery<User> preparedQuery = queryBuilder.prepare();

        List<User> allUsers = mUserDao.query(preparedQuery);

        // An empty list is still passed to the handler; only a null result skips it.
        if (allUsers != null) {
            resultListUserHandler.onServiceDbResult(allUsers);
        }
    }

    /**
     * @param user the user that should be added
     * @throws SQLException
     */
    public void createUser(User user) throws SQLException {
        mUserDao.createIfNotExists(user);
    }

    /**
     * update user in db
     *
     * @param user the user that should be modified
     * @throws SQLException
     */
    public void updateUser(User user) throws SQLException {
        mUserDao.update(user);
    }

    /**
     * Delete user from database and any accessRight referring to this user
     *
     * @param user_id
     * @throws SQLException
     */
    public void deleteUser(int user_id) throws SQLException {
        // Access rows are removed before the user, so no access right is left pointing at a
        // deleted user. "user_id" is the foreign-key column name.
        List<Access> toDelete = mAccessDao.queryForEq("user_id", user_id);
        for (Access access : toDelete) {
            deleteAccess(access);
        }
        mUserDao.deleteById(user_id);
    }

    /**
     * Passes all AccessRights corresponding to a given user ID to the handler
     *
     * @param user_id id of the user whose Access rights are needed
     * @throws SQLException
     */
    public void getAccessRightsByUser(int user_id, ResultListAccessHandler resultListAccessHandler) throws SQLException {
        List<Access> resultList = mAccessDao.queryForEq("user_id", user_id);
        resultListAccessHandler.onServiceDbResult(resultList);
    }

    /**
     * Passes all AccessRights corresponding to a given relay ID to the handler
     *
     * @param relay_id id of the relay whose Access rights are needed
     * @throws SQLException
     */
    public void getAccessRightsByRelay(int relay_id, ResultListAccessHandler resultListAccessHandler) throws SQLException {
        List<Access> resultList = mAccessDao.queryForEq("relay_id", relay_id);
        resultListAccessHandler.onServiceDbResult(resultList);
    }


    /**
     * send all relays
     *
     * @param resultListRelayHandler
     * @throws SQLException
     */
    public void getRelays(ResultListRelayHandler resultListRelayHandler) throws SQLException {
        List<Relay> allRelays = mRelaysDao.queryForAll();
        resultListRelayHandler.onServiceDbResult(allRelays);
    }

    /**
     * update relay in database, e.g. because of name change
     *
     * @param relay
     * @throws SQLException
     */
    public void updateRelay(Relay relay) throws SQLException {
        mRelaysDao.update(relay);
    }

    /**
     * adds access right to database
     *
     * @param access
     * @throws SQLException
     */
    public void createAccess(Access access) throws SQLException {
        mAccessDao.create(access);
    }

    /**
     * deletes access right from the database
     *
     * @param access
     * @throws SQLException
     */
    public void deleteAccess(Access access) throws SQLException {
        mAccessDao.delete(access);
    }

    /**
     * modifies existing access right
     *
     * @param access
     * @throws SQLException
     */
    public void updateAccess(Access access) throws SQLException {
        mAccessDao.update(access);
    }

    /**
     * replace all users in db with given users, keeping the stored images
     *
     * @throws SQLException
     */
    public void updateUsers(final List<User> users) throws SQLException {
        try {
            // The stored users are read before the batch. Both passes below compare against this
            // snapshot, not against rows changed during the batch.
            final List<User> userInDb = mUserDao.queryForAll();


            mUserDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (User oldUser : userInDb) {
                        boolean isStillInDb = false;
                        for (User newUser : users) {
                            // Users are matched by id only; names and other fields are not
                            // compared.
                            if (oldUser.getId() == newUser.getId()) {
                                isStillInDb = true;
                                break;
                            }
                        }

                        if (!isStillInDb) //user from db is not in new users list --> has to be deleted
                        {
                            mUserDao.delete(oldUser);
                        }
                    }

                    for (User newUser : users) {
                        for (User oldUser : userInDb) {
                            if (oldUser.getId() == newUser.getId()) {
                                // The stored image is copied onto the incoming user before the
                                // write, so createOrUpdate does not replace it with the image the
                                // new object holds.
                                newUser.setImg(oldUser.getImg());
                                break;
                            }
                        }
                        mUserDao.createOrUpdate(newUser);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            // Errors are logged and handed on to the caller.
            Log.e(getClass().getName(), "Exception: ", e);
            throw new SQLException(e);
        }
    }

    /**
     * Updates the access rights for one relay. This can be an add or a removal operation.
     *
     * @param allAccesses complete list of all accesses for all users and all relays
     * @param relay_id   this is the id of the relay, that will be updated. All other relays will be ignored
     */
    public void updateAccessRightsByRelay(List<Access> allAccesses, int relay_id) throws SQLException {
        // Only entries for this relay are kept. An empty result deletes every access right of the
        // relay.
        List<Access> updatedAccesses = new ArrayList<>(allAccesses.size());
        for (Access access : allAccesses) {
            if (access.getRelayId() == relay_id) {
                updatedAccesses.add(access);
            }
        }
        updateAccessByField("relay_id", relay_id, updatedAccesses);
    }

    /**
     * Updates the access rights for one user. This can be an add or a removal operation.
     *
     * @param allAccesses complete list of all accesses for all users and all relays
     * @param user_id    this is the id of the user, that will be updated. All other users will be ignored
     */
    public void updateAccessRightsByUser(List<Access> allAccesses, int user_id) throws SQLException {
        List<Access> updatedAccesses = new ArrayList<>(allAccesses.size());
        for (Access access : allAccesses) {
            if (access.getUserId() == user_id) {
                updatedAccesses.add(access);
            }
        }
        updateAccessByField("user_id", user_id, updatedAccesses);
    }

    /**
     * Replaces all access rows whose fieldIdentifier column equals id with the given list. The
     * delete and the re-inserts run in one batch, so the delete must come first or the new rows
     * would be removed too.
     */
    private void updateAccessByField(final String fieldIdentifier,final int id, final List<Access> accessRights) throws SQLException {
        try {
            mAccessDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // first delete the access rights for the supplied id
                    DeleteBuilder<Access, Integer> builder = mAccessDao.deleteBuilder();
                    builder.where().eq(fieldIdentifier, id);
                    PreparedDelete<Access> deleteQuery = builder.prepare();
                    mAccessDao.delete(deleteQuery);

                    // then run through the remaining AccessRights. These should be added
                    for (Access access : accessRights) {// update foreign User/relay objects

                        // Each user and relay is re-read so the stored foreign objects match the
                        // current rows. If no row is found, the reference the access already holds
                        // is kept.
                        User accUser = mUserDao.queryForId(access.getUserId());
                        if (accUser != null) {
                            access.setUser(accUser);
                        }

                        Relay accRelay = mRelaysDao.queryForId(access.getRelayId());
                        if (accRelay != null) {
                            access.setRelay(accRelay);
                        }
                        mAccessDao.createOrUpdate(access);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: ", e);
            throw new SQLException(e);
        }
    }

    /**
     * replace all relays in db with given relays
     *
     * @param relays
     * @throws SQLException
     */
    public void updateRelays(List<Relay> relays) throws SQLException {
        try {
            if (relays != null) {
                // The caller's list is modified: the admin relay with id 14 is appended to it.
                relays.add(new Relay(14, EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.dialog_textonly_title_admin), true, true, 2.0, Relay.RelayType.Adminberechtigung));
            }

            final List<Relay> oldRelays = mRelaysDao.queryForAll();

            final List<Relay> newRelays = relays;

            mRelaysDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Relay oldRelay : oldRelays) {

                        //the admin relay will only be deleted if there is a new relay list without admin relay

                        boolean isStillInDb = false;

                        for (Relay newRelay : newRelays) //do we still have the relay?
                        {
                            if (oldRelay.getId() == newRelay.getId()) {
                                isStillInDb = true;
                                break;
                            }
                        }

                        if (!isStillInDb) //no, relay was removed
                        {
                            mRelaysDao.delete(oldRelay);
                        }
                    }

                    // Under MSL, default names are looked up by relay id in this array, so it
                    // needs an entry for every relay id used.
                    String[] mslRelayNames = EkeyApplication.getApp().getResources().getStringArray(R.array.msl_relays);

                    for (Relay relay : newRelays) {
                        for (Relay oldRelay : oldRelays) {
                            // An existing relay keeps its stored name and type; the incoming
                            // values are overwritten.
                            if (oldRelay.getId() == relay.getId()) //relay already existing
                            {//use old name & type
                                relay.setName(oldRelay.getName());
                                relay.setRelayType(oldRelay.getRelayType());
                                break;
                            }
                        }

                        // Only a relay that still has no name after the merge gets a default name.
                        if (TextUtils.isEmpty(relay.getName())) //new Relay, specify default name
                        {
                            if (relay.getId() == 14) {
                                relay.setName(EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.dialog_textonly_title_admin));
                            } else {
                                if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || BundleSettings.getCompany () == CompanyEnum.MSL)
                                    relay.setName(mslRelayNames[relay.getId()]);
                                else
                                    relay.setName(EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.relay_default_name, relay.getId() + 1));
                            }
                        }

                        mRelaysDao.createOrUpdate(relay);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: ", e);
            throw new SQLException(e);
        }
    }

    public static void handleSQLError(SQLException e, final Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread. The exception itself is not shown; only a generic
        // message is.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                 Toast.makeText(activity, activity.getString(R.string.error_default_sql), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
