/*
 * Stand-in for com.meizu.flyme.appcenter.aidl.BaseAidlMsg of the Meizu app-store SDK (vendor
 * library that no registry serves): the message both ways of the app store's AIDL service.
 */
package com.meizu.flyme.appcenter.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An action number, a reply code and JSON data, with the sending app's package and info.
 */
public class BaseAidlMsg implements Parcelable {

    public int action;

    public int code;

    public String data;

    public String sourceApk;

    public String sourceApkInfo;

    public BaseAidlMsg() {
    }

    protected BaseAidlMsg(Parcel in) {
        action = in.readInt();
        code = in.readInt();
        data = in.readString();
        sourceApk = in.readString();
        sourceApkInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(code);
        dest.writeString(data);
        dest.writeString(sourceApk);
        dest.writeString(sourceApkInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BaseAidlMsg{action=" + action + ", code=" + code + ", data=" + data + "}";
    }

    public static final Creator<BaseAidlMsg> CREATOR = new Creator<BaseAidlMsg>() {
        @Override
        public BaseAidlMsg createFromParcel(Parcel in) {
            return new BaseAidlMsg(in);
        }

        @Override
        public BaseAidlMsg[] newArray(int size) {
            return new BaseAidlMsg[size];
        }
    };
}
