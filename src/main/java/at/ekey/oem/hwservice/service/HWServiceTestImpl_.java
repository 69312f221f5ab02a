/*
 * Moves selected HWServiceTestImpl operations onto a background thread. Each overridden method
 * wraps the parent's method in a Runnable and passes it to BackgroundExecutor, so the caller
 * returns at once and the handler is later called from a worker thread, not the UI thread. Any
 * RuntimeException in that work is logged, and the handler then never gets a callback. Methods not
 * overridden here, such as loginSecCode, getDeviceStatus and updateFirmware, still run on the
 * caller's thread. Instances come only from getInstance_, which holds the given Context.
 */
package at.ekey.oem.hwservice.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class HWServiceTestImpl_
    extends HWServiceTestImpl
{

    /**
     * The context given at creation or in rebind. HWServiceManager passes the application context,
     * not an activity.
     */
    private Context context_;

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Works only when the stored context is an Activity; with any other context the cast throws
     * ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    /**
     * The constructor is private, so getInstance_ is the only way to create an instance.
     */
    private HWServiceTestImpl_(Context context) {
        super();
        context_ = context;
        init_();
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Returns a new instance on every call. Sharing one instance is left to HWServiceManager's
     * cached field.
     */
    public static HWServiceTestImpl_ getInstance_(Context context) {
        return new HWServiceTestImpl_(context);
    }

    /**
     * Swaps the stored context without creating a new service.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void changeAppAndHWCode(final String newAppCode, final String newHWCode, final String newUserCode, final ResultVoidHandler resultHandler) {
        // Returns before the codes are stored, so a caller that reads BundleSettings right after
        // this call can still see the old codes until the handler reports success.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.changeAppAndHWCode(newAppCode, newHWCode, newUserCode, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void createUser(final User user, final ResultUserHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole free-id search and insert of the parent run together inside one
                    // background task.
                    HWServiceTestImpl_.super.createUser(user, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void login(final String serialnumber, final ResultDeviceHandler deviceHandler) {
        // Only this two-argument login runs in the background. The overload with sendAppCode and
        // loginSecCode are not overridden and run on the caller's thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.login(serialnumber, deviceHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void getRelays(final ResultListRelayHandler resultHandler, final ServiceRqMode rqMode) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getRelays(resultHandler, rqMode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void getUser(final ResultListUserHandler resultHandler, final ServiceRqMode rqMode) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getUser(resultHandler, rqMode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void createAccessRight(final Access access, final ResultVoidHandler resultHandler) {
        // Moves the parent's 10500 ms sleep off the caller's thread, so a UI caller is not
        // blocked; a worker thread is held for that time instead.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.createAccessRight(access, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void updateUser(final User user, final ResultVoidHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.updateUser(user, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void deleteUser(final int userId, final ResultVoidHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {
            // A RuntimeException here, like in the other wrappers, is only written to the log;
            // onServiceError is called only for the SQLException that the parent catches.
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.deleteUser(userId, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void getAccessRightsByRelay(final int relayId, final ResultListAccessHandler resultHandler, final ServiceRqMode rqMode) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getAccessRightsByRelay(relayId, resultHandler, rqMode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void resetScanSystem(final String serialnumber, final ResultVoidHandler resultHandler) {
        // The database wipe in resetAppData also runs on the worker thread. Calling resetAppData
        // directly is not wrapped and wipes on the caller's thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.resetScanSystem(serialnumber, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void getAccessRightsByUser(final int userId, final ResultListAccessHandler resultHandler, final ServiceRqMode rqMode) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getAccessRightsByUser(userId, resultHandler, rqMode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void updateRelay(final Relay relay, final ResultVoidHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.updateRelay(relay, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void deleteAccessRight(final Access access, final ResultVoidHandler resultHandler) {
        // The handler is called from the worker thread, so any UI work it does must be posted to
        // the UI thread, as HWServiceManager.showToast does.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.deleteAccessRight(access, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

}
