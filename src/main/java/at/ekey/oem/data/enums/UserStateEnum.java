package at.ekey.oem.data.enums;

/**
 * Whether a user's access rights are in force. Stored by name in the User table's "state" column
 * and sent by name in the user's JSON.
 */
public enum UserStateEnum {
	ACTIVE,
	INACTIVE
}
