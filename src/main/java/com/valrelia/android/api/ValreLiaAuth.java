/*
 * Login or bind result passed between components as a Parcelable, for example under "auth" in
 * ApiClient's result Bundle.
 */
package com.valrelia.android.api;

import android.os.Parcel;
import android.os.Parcelable;

/** A login/bind answer of the server; expire_in values are epoch millis as text. */
public class ValreLiaAuth implements Parcelable {
	public String uid;
	public String username;
	public String nickname;
	public String avatar;
	public String s_avatar;
	/**
	 * Filled from the server's "refresh_token" by ApiClient.toAuth.
	 */
	public String third_accessKey;
	public String access_token;
	public String expire_in;
	public String long_expire_in;

	public ValreLiaAuth() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering one side without the other shifts every later field.
	 */
	protected ValreLiaAuth(Parcel in) {
		uid = in.readString();
		username = in.readString();
		nickname = in.readString();
		avatar = in.readString();
		s_avatar = in.readString();
		third_accessKey = in.readString();
		access_token = in.readString();
		expire_in = in.readString();
		long_expire_in = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(username);
		dest.writeString(nickname);
		dest.writeString(avatar);
		dest.writeString(s_avatar);
		dest.writeString(third_accessKey);
		dest.writeString(access_token);
		dest.writeString(expire_in);
		dest.writeString(long_expire_in);
	}

	@Override
	public int describeContents() {
		// 0 declares no file descriptors among the contents.
		return 0;
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel, for example when a Bundle holding
	 * one is read back.
	 */
	public static final Creator<ValreLiaAuth> CREATOR = new Creator<ValreLiaAuth>() {
		@Override
		public ValreLiaAuth createFromParcel(Parcel in) {
			return new ValreLiaAuth(in);
		}

		@Override
		public ValreLiaAuth[] newArray(int size) {
			return new ValreLiaAuth[size];
		}
	};
}
