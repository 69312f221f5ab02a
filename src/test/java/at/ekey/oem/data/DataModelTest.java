/*
 * Checks the data classes on their own: User and Access through a parcelled Intent, the mapping of
 * HWExceptionEnum status codes, the positions of FingerEnum sort orders, and the firmware versions
 * BundleSettings stores. The last test writes firmware settings and clears them again.
 */
package at.ekey.oem.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.data.enums.UserStateEnum;

/**
 * Native graphics give real bitmaps, so the user's 3 by 2 image keeps its width through the
 * parcel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataModelTest {

    @Test
    public void userAndAccessSurviveAnIntentExtra() {
        User user = new User(4, "Emma");
        user.setState(UserStateEnum.INACTIVE);
        user.setImg(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        Relay relay = new Relay(1, "Garage", true, true, 5.0, Relay.RelayType.Garage);
        Intent intent = new Intent();
        intent.putExtra("user", user);
        intent.putExtra("access", new Access(user, FingerEnum.RFID, relay));

        // Writing the whole Intent to a Parcel and reading it back pushes both extras through
        // their Parcelable code, as passing them between activities does.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unparcelled with this class loader, which getParcelableExtra needs to find
        // User, Access and Relay.
        received.setExtrasClassLoader(User.class.getClassLoader());

        User userBack = received.getParcelableExtra("user");
        assertEquals("Emma", userBack.getName());
        assertEquals(UserStateEnum.INACTIVE, userBack.getState());
        assertEquals(3, userBack.getImg().getWidth());
        Access accessBack = received.getParcelableExtra("access");
        // The Access carries its user's id 4 and a full copy of the relay.
        assertEquals(4, accessBack.getUserId());
        assertEquals(FingerEnum.RFID, accessBack.getFingerId());
        assertEquals(Relay.RelayType.Garage, accessBack.getRelay().getRelayType());
        assertEquals("Garage", accessBack.getRelay().getName());
    }

    @Test
    public void statusCodesMapBackAndUnknownCodesAreUnkown() {
        for (HWExceptionEnum type : HWExceptionEnum.values()) {
            // Each status code must map back to its own constant, so no two constants can share a
            // code.
            assertEquals(type, HWExceptionEnum.getEnumByValue(type.getStatusCode()));
        }
        // A code that no constant holds yields Unkown.
        assertEquals(HWExceptionEnum.Unkown, HWExceptionEnum.getEnumByValue(666));
    }

    @Test
    public void fingerSortOrdersAreSpinnerPositionsWithRfidLast() {
        boolean[] taken = new boolean[FingerEnum.values().length];
        for (FingerEnum finger : FingerEnum.values()) {
            // With n constants the orders must be exactly 0 to n-1: an order of n or more throws,
            // a missing one leaves a false slot.
            taken[finger.getSortOrder()] = true;
        }
        for (boolean position : taken) {
            assertTrue(position);
        }
        // RFID takes the last position, n-1.
        assertEquals(taken.length - 1, FingerEnum.RFID.getSortOrder());
    }

    @Test
    public void storedFirmwareVersionIsAvailableUntilCleared() {
        Context context = EkeyApplication.getApp();
        // Stores version 1500000 and type 2 for the controller; the checks below compare an
        // installed version against it.
        BundleSettings.setFirmwareAvailableSE(context, "80004312120004", "1500000", "fixes", 2);
        // An installed 1493231 is below the stored 1500000, so an update is available; the same
        // 1500000 is not, and the scanner side holds nothing.
        assertTrue(BundleSettings.isFirmwareAvailableSE(context, "1493231"));
        assertFalse(BundleSettings.isFirmwareAvailableSE(context, "1500000"));
        assertFalse(BundleSettings.isFirmwareAvailableFS(context, "1493231"));
        assertEquals(2, BundleSettings.getFirmwareSettings(context).typeSE().get());

        // Clearing removes the stored type as well as the version.
        BundleSettings.clearFirmwareSettings(context);
        assertFalse(BundleSettings.isFirmwareAvailableSE(context, "1493231"));
        assertFalse(BundleSettings.getFirmwareSettings(context).typeSE().exists());
    }
}
