package at.ekey.oem.data.enums;

/**
 * LED brightness of the fingerscanner. The ordinal is the position on the LED bar and the value
 * the device's JSON carries, so the order of the constants must not change.
 */
public enum BrightnessEnum {
	BrightnessOn,
	BrightnessDimmed,
	BrightnessOff
}
