package at.ekey.oem.data.enums;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;

/**
 * The fingers of both hands and the RFID transponder. The device identifies each by its finger id,
 * which is the ordinal, running across both hands from the left small finger to the right small
 * finger. The sort order is the finger spinner's order, thumbs first, with RFID last.
 */
public enum FingerEnum {
	FingerLeftSmall(0, 4, R.string.finger_small, R.string.hand_left),
	FingerLeftRing(1, 3, R.string.finger_ring, R.string.hand_left),
	FingerLeftMiddle(2, 2, R.string.finger_middle, R.string.hand_left),
	FingerLeftPointer(3, 1, R.string.finger_pointer, R.string.hand_left),
	FingerLeftThumb(4, 0, R.string.finger_thumb, R.string.hand_left),
	FingerRightThumb(5, 5, R.string.finger_thumb, R.string.hand_right),
	FingerRightPointer(6, 6, R.string.finger_pointer, R.string.hand_right),
	FingerRightMiddle(7, 7, R.string.finger_middle, R.string.hand_right),
	FingerRightRing(8, 8, R.string.finger_ring, R.string.hand_right),
	FingerRightSmall(9, 9, R.string.finger_small, R.string.hand_right),
	RFID(10, 10, R.string.rfid_transponder, 0);

	private int fingerId;
	private int sortOrder;
	private int fingerResId;
	private int handResId;

	FingerEnum(int fingerId, int sortOrder, int fingerResId, int handResId)
	{
		this.fingerId = fingerId;
		this.sortOrder = sortOrder;
		this.fingerResId = fingerResId;
		this.handResId = handResId;
	}

	/**
	 * The id the device uses for this finger.
	 */
	public int getFingerId()
	{
		return fingerId;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	/**
	 * Returns null for an id no constant has.
	 */
	public static FingerEnum byFingerId(int fingerId)
	{
		for (FingerEnum finger : values()) {
			if (finger.fingerId == fingerId) {
				return finger;
			}
		}
		return null;
	}

	/**
	 * The readable finger and hand, as the finger spinner and the access lists show it.
	 */
	@Override
	public String toString()
	{
		EkeyApplication app = EkeyApplication.getApp();
		if (handResId == 0) {
			return app.getString(fingerResId);
		}
		return app.getString(R.string.finger_with_hand, app.getString(fingerResId), app.getString(handResId));
	}
}
