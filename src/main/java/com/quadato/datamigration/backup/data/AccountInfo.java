/*
 * Holds the four account strings stored with a backup record and converts them to and from JSON
 * and Parcel forms. The JSON methods use four fixed keys. The Parcel methods use the fixed order
 * userId, flyme, phone, nickName, and createFromParcel and writeToParcel must keep that order in
 * step.
 */
package com.quadato.datamigration.backup.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadato.datamigration.backup.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo implements Parcelable {

	private String userId;
	private String flyme;
	private String phone;
	private String nickName;

	public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {

		@Override
		public AccountInfo createFromParcel(Parcel in) {
			AccountInfo info=new AccountInfo();
			info.userId=in.readString();
			info.flyme=in.readString();
			info.phone=in.readString();
			info.nickName=in.readString();
			return info;
		}

		@Override
		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};

	/**
	 * Keys are read in the order userId, nickName, phone, flyme. A missing key throws at that
	 * point and is logged, and that field and every later one stay null. For example, JSON holding
	 * only userId and nickName yields an object with phone and flyme null, not a null result.
	 */
	public static AccountInfo fromJson(JSONObject jsonObject) {
		AccountInfo accountInfo = new AccountInfo();
		try {
			accountInfo.setUserId(jsonObject.getString("userId"));
			accountInfo.setNickName(jsonObject.getString("nickName"));
			accountInfo.setPhone(jsonObject.getString("phone"));
			accountInfo.setFlyme(jsonObject.getString("flyme"));
		} catch (JSONException e) {
			AppLog.logErrorWithException("AccountInfo", e);
		}
		return accountInfo;
	}

	/**
	 * org.json's put removes the key when the value is null. A null field is therefore left out of
	 * the output, and fromJson stops at that missing key when it reads the output back.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("flyme", flyme);
			jsonObject.put("phone", phone);
			jsonObject.put("nickName", nickName);
		} catch (JSONException e) {
			AppLog.logErrorWithException("AccountInfo", e);
		}
		return jsonObject;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(userId);
		parcel.writeString(flyme);
		parcel.writeString(phone);
		parcel.writeString(nickName);
	}

	public String getFlyme() {
		return flyme;
	}

	public String getPhone() {
		return phone;
	}

	public String getUserId() {
		return userId;
	}

	public void setFlyme(String flyme) {
		this.flyme = flyme;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
