package at.ekey.oem.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.data.enums.FingerEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An access right: one finger (or the RFID transponder) of one user opens one relay. The device
 * knows it by user id, finger id and relay id; the local row has its own generated id.
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Access extends EkeyBtEntity implements Parcelable{

	@DatabaseField(generatedId=true)
	private int id;

	/**
	 * Stored as its id in the column user_id. Reading a row loads the whole user.
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true, columnName="user_id")
	private User user;

	@DatabaseField
	private FingerEnum fingerId;

	@DatabaseField(foreign=true, foreignAutoRefresh=true, columnName="relay_id")
	private Relay relay;

	public Access() {
		super();
	}

	public Access(User user, FingerEnum fingerId, Relay relay) {
		super();
		this.user = user;
		this.fingerId = fingerId;
		this.relay = relay;
	}

	@JsonIgnore
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@JsonIgnore
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@JsonIgnore
	public Relay getRelay() {
		return relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
	}

	/**
	 * -1 while no user is set.
	 */
	@JsonProperty("userId")
	public int getUserId() {
		return user == null ? -1 : user.getId();
	}

	/**
	 * The device sends only the id, so the user holds just that until it is matched with a
	 * stored one.
	 */
	@JsonProperty("userId")
	public void setUserId(int userId) {
		user = new User(userId, "");
	}

	@JsonProperty("relayId")
	public int getRelayId() {
		return relay == null ? -1 : relay.getId();
	}

	@JsonProperty("relayId")
	public void setRelayId(int relayId) {
		relay = new Relay();
		relay.setId(relayId);
	}

	@JsonIgnore
	public FingerEnum getFingerId() {
		return fingerId;
	}

	public void setFingerId(FingerEnum fingerId) {
		this.fingerId = fingerId;
	}

	/**
	 * The device's id of the finger, -1 while none is set.
	 */
	@JsonProperty("fingerId")
	public int getFingerIdInt() {
		return fingerId == null ? -1 : fingerId.getFingerId();
	}

	@JsonProperty("fingerId")
	public void setFingerIdInt(int fingerId) {
		this.fingerId = FingerEnum.byFingerId(fingerId);
	}

	/**
	 * The finger as the lists show it, empty while none is set.
	 */
	@JsonIgnore
	public String getFingerName() {
		return fingerId == null ? "" : fingerId.toString();
	}

	@Override
	public String toString() {
		return "Access [id=" + id + ", userId=" + getUserId() + ", fingerId=" + getFingerIdInt()
				+ ", relayId=" + getRelayId() + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match readFromParcel. The finger travels as its name, null included;
		// user and relay travel whole.
		out.writeInt(id);
		out.writeString(fingerId == null ? null : fingerId.name());
		out.writeParcelable(user, flags);
		out.writeParcelable(relay, flags);
	}

	private void readFromParcel(Parcel in)
	{
		this.id = in.readInt();
		String fingerName = in.readString();
		this.fingerId = fingerName == null ? null : FingerEnum.valueOf(fingerName);
		this.user = in.readParcelable(User.class.getClassLoader());
		this.relay = in.readParcelable(Relay.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Access createFromParcel(Parcel parcel) {
			return new Access(parcel);
		}
		@Override
		public Access[] newArray(int size) {
			return new Access[size];
		}
	};

	public Access(Parcel in)
	{
		this.readFromParcel(in);
	}

}
