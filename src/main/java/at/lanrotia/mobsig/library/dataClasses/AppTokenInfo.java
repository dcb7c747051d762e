/*
 * Describes one registered app token and its device through public string fields, and can be
 * written to and read from an Android Parcel. writeToParcel writes the ten fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. Callers use CREATOR to
 * rebuild instances and arrays.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTokenInfo implements Parcelable {
    public static final String KEY = "AppTokenInfo";
    public String appToken;
    public String authCode;
    public String clientVersion;
    public String pushId;
    public String smartphoneOS;
    public String smartphoneOSVersion;
    public String tanAppType;
    public String deviceFriendlyName;
    public String activated;
    public String lastUsed;

    /**
     * Android uses this static CREATOR to rebuild AppTokenInfo objects and arrays from a Parcel.
     */
    public static final Creator<AppTokenInfo> CREATOR = new Creator<AppTokenInfo>() {
        @Override
        public AppTokenInfo createFromParcel(Parcel in) {
            return new AppTokenInfo(in);
        }

        @Override
        public AppTokenInfo[] newArray(int size) {
            return new AppTokenInfo[size];
        }
    };

    public AppTokenInfo() {

    }

    /**
     * The read order must match the write order in writeToParcel exactly. If one field is added or
     * moved on only one side, every later field receives another field's value.
     */
    protected AppTokenInfo(Parcel in) {
        appToken = in.readString();
        authCode = in.readString();
        clientVersion = in.readString();
        pushId = in.readString();
        smartphoneOS = in.readString();
        smartphoneOSVersion = in.readString();
        tanAppType = in.readString();
        deviceFriendlyName = in.readString();
        activated = in.readString();
        lastUsed = in.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 tells Android that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appToken);
        dest.writeString(authCode);
        dest.writeString(clientVersion);
        dest.writeString(pushId);
        dest.writeString(smartphoneOS);
        dest.writeString(smartphoneOSVersion);
        dest.writeString(tanAppType);
        dest.writeString(deviceFriendlyName);
        dest.writeString(activated);
        dest.writeString(lastUsed);
    }
}
