/*
 * Relay configuration stored as an ORMLite table row, exchanged as JSON through Jackson and passed
 * between Android components as a Parcelable. JSON carries the switch time as an integer count of
 * half-second steps, converted by getSwitchTimeInc and setSwitchTimeInc; the relay type and name
 * getter are excluded, and the used flag is read from JSON but not written. The parcel form writes
 * every field in a fixed order that readFromParcel mirrors.
 */
package at.ekey.oem.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.R;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Relay extends EkeyBtEntity implements Parcelable{

	/**
	 * Each constant carries the numeric id used by setRelayTypeById; the ids are not contiguous,
	 * since Double has id 15 but ordinal 5.
	 */
	public enum RelayType{
		Door(0),
		Garage(1),
		Alarm(2),
		Undefined(3),
		Adminberechtigung(4),
        Double(15);
		int id;
		RelayType(int id)
		{
			this.id = id;
		}

		public int getRelayTypeId()
		{
			return id;
		}
	}

	/**
	 * Primary key of the table, also written first into the parcel.
	 */
	@DatabaseField(id=true)
	private int id;

	@DatabaseField
	private String name = "";
	
	@DatabaseField
	private boolean switchedOffAfterBoot = false;
	
	@DatabaseField
	private boolean used = false;
	
	@DatabaseField
	private double switchTime = 0.0;

	@DatabaseField
	@JsonIgnore
	private RelayType relayType= RelayType.Undefined;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Relay() {
		super();
	}

	public Relay(int id, String name, boolean switchedOffAfterBoot, boolean used,
			double switchTime, RelayType relayType) {
		super();
		this.id = id;
		this.switchedOffAfterBoot = switchedOffAfterBoot;
		this.used = used;
		this.switchTime = switchTime;
		this.name = name;
		this.relayType = relayType;
	}

	@JsonIgnore
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSwitchedOffAfterBoot() {
		return switchedOffAfterBoot;
	}

	public void setSwitchedOffAfterBoot(boolean switchedOffAfterBoot) {
		this.switchedOffAfterBoot = switchedOffAfterBoot;
	}
	
	@JsonIgnore
	public boolean isUsed() {
		return used;
	}
	
	@JsonProperty
	public void setUsed(boolean used)
	{
		this.used = used;
	}

	@JsonProperty("switchTime")
	public int getSwitchTimeInc() {
		// Example: 2.5 seconds becomes 5 steps; 0.4 seconds gives 0.8, which rounds to 1.
		return (int) Math.round(getSwitchTime()*2);
	}

	@JsonProperty("switchTime")
	public void setSwitchTimeInc(int switchTimeInc) {
		double switchTime = switchTimeInc/2.0;
		// One step would give 0.5 seconds; it is stored as 0.4 instead, and getSwitchTimeInc still
		// maps 0.4 back to 1, so the round trip holds.
		if (switchTime == 0.5){
			switchTime = 0.4;
		}
		setSwitchTime(switchTime);
	}
	
	@JsonIgnore
	public double getSwitchTime() {
		return switchTime;
	}

	@JsonIgnore
	public void setSwitchTime(double switchTime) {
		this.switchTime = switchTime;
	}

	public RelayType getRelayType() {
		return relayType;
	}

	public void setRelayTypeById(int id)
	{
		// Ids without a constant, such as 5, fall through to the default and leave the current
		// type unchanged.
		switch (id)
		{
		case 0:
			setRelayType(RelayType.Door);
			break;
		case 1:
			setRelayType(RelayType.Garage);
			break;
		case 2:
			setRelayType(RelayType.Alarm);
			break;
		case 3:
			setRelayType(RelayType.Undefined);
			break;
		case 4:
			setRelayType(RelayType.Adminberechtigung);
			break;
			case 15:
				setRelayType(RelayType.Double);
				break;

		default:
			break;
		}
	}

	public void setRelayType(RelayType relayType) {
		this.relayType = relayType;
	}
	
	@JsonIgnore
	public int getImgResId()
	{
		switch (relayType)
		{
		case Door:
			return R.drawable.img_door;
		case Alarm:
			return R.drawable.img_alarm;
		case Garage:
			return R.drawable.img_gate;
		case Undefined:
			return R.drawable.img_unused;
		case Adminberechtigung:
			return R.drawable.img_admin_finger;
        // Double shares the door image.
        case Double:
            return R.drawable.img_door;
		default:
			return 0;
		}
	}

	@Override
	public String toString() {
		return "Relay [id=" + id + ", name=" + name
				+ ", switchedOffAfterBoot=" + switchedOffAfterBoot + ", used="
				+ used + ", switchTime=" + switchTime + ", relayType="
				+ relayType + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeByte((byte) (switchedOffAfterBoot ? 1 : 0));
		out.writeByte((byte) (used ? 1 : 0));
		out.writeDouble(switchTime);
		// The ordinal is written, not getRelayTypeId, so reordering the enum constants changes how
		// existing parcels decode.
		out.writeInt(relayType.ordinal());
	}
	
	/**
	 * Reads must follow writeToParcel's order exactly: int, string, two bytes, double, ordinal.
	 */
	private void readFromParcel(Parcel in)
	{
		this.id = in.readInt();
		this.name = in.readString();
		this.switchedOffAfterBoot = in.readByte() == 1;
		this.used = in.readByte() == 1;
		this.switchTime = in.readDouble();
		this.relayType = RelayType.values()[in.readInt()];
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Relay createFromParcel(Parcel parcel) {
			return new Relay(parcel);
		}
		@Override
		public Relay[] newArray(int size) {
			return new Relay[size];
		}
	};

	public Relay(Parcel in)
	{
		this.readFromParcel(in);
	}
	
}
