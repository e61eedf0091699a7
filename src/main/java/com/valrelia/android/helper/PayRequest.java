/*
 * Carries one payment order's fields between components as a Parcelable; the private constructor
 * rebuilds an instance by reading the parcel in exactly the order writeToParcel wrote it.
 */
package com.valrelia.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

/** 支付请求参数，由 PayRequestHelper 交给 ForeignPayActivity */
public class PayRequest implements Parcelable {
    public String uid, username, role, out_trade_no, item_name, item_desc, extension_info, version;
    public String channel_id, game_id, merchant_id, zone_id;
    public int money, game_money;
    /**
     * The one long field, written and read last.
     */
    public long timestemp;

    public PayRequest() {
    }

    /**
     * The reads must match writeToParcel field for field and type for type; adding or reordering a
     * field in one without the other shifts every later value.
     */
    private PayRequest(Parcel in) {
        uid = in.readString();
        username = in.readString();
        role = in.readString();
        out_trade_no = in.readString();
        item_name = in.readString();
        item_desc = in.readString();
        extension_info = in.readString();
        version = in.readString();
        channel_id = in.readString();
        game_id = in.readString();
        merchant_id = in.readString();
        zone_id = in.readString();
        money = in.readInt();
        game_money = in.readInt();
        timestemp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(username);
        out.writeString(role);
        out.writeString(out_trade_no);
        out.writeString(item_name);
        out.writeString(item_desc);
        out.writeString(extension_info);
        out.writeString(version);
        out.writeString(channel_id);
        out.writeString(game_id);
        out.writeString(merchant_id);
        out.writeString(zone_id);
        out.writeInt(money);
        out.writeInt(game_money);
        out.writeLong(timestemp);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Android uses this static CREATOR to unmarshal the class; newArray only allocates an empty
     * typed array.
     */
    public static final Creator<PayRequest> CREATOR = new Creator<PayRequest>() {
        @Override
        public PayRequest createFromParcel(Parcel in) {
            return new PayRequest(in);
        }

        @Override
        public PayRequest[] newArray(int size) {
            return new PayRequest[size];
        }
    };
}
