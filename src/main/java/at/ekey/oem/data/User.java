package at.ekey.oem.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.data.enums.UserStateEnum;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class User extends EkeyBtEntity implements Parcelable{

	/**
	 * The device's user index, also the primary key of the ORMLite table.
	 */
	@DatabaseField(id=true)
	private int id;

	@DatabaseField
	private String name = "";

	/**
	 * The picture as PNG bytes. It lives only in the local database, never in JSON.
	 */
	@DatabaseField(dataType=DataType.BYTE_ARRAY)
	private byte[] img;

	/**
	 * Stored by name in the column upgradeVersion2 adds. Rows from before it hold null there.
	 */
	@DatabaseField
	private UserStateEnum state = UserStateEnum.ACTIVE;

	public User() {
		super();
	}

	public User(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null when no picture was set.
	 */
	@JsonIgnore
	public Bitmap getImg() {
		if (img == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(img, 0, img.length);
	}

	@JsonIgnore
	public void setImg(Bitmap bitmap) {
		if (bitmap == null) {
			img = null;
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		img = out.toByteArray();
	}

	/**
	 * A user stored before the state column existed counts as active.
	 */
	public UserStateEnum getState() {
		return state == null ? UserStateEnum.ACTIVE : state;
	}

	public void setState(UserStateEnum state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", name=" + name + ", state=" + state + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match readFromParcel. The state travels as its name, null included.
		out.writeInt(id);
		out.writeString(name);
		out.writeByteArray(img);
		out.writeString(state == null ? null : state.name());
	}

	private void readFromParcel(Parcel in)
	{
		this.id = in.readInt();
		this.name = in.readString();
		this.img = in.createByteArray();
		String stateName = in.readString();
		this.state = stateName == null ? null : UserStateEnum.valueOf(stateName);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public User createFromParcel(Parcel parcel) {
			return new User(parcel);
		}
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User(Parcel in)
	{
		this.readFromParcel(in);
	}

}
