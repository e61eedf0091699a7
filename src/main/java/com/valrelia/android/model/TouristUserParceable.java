package com.valrelia.android.model;

/** A tourist (guest) session as stored by TouristUser. */
public class TouristUserParceable {
    public long uid;
    public String nickname;
    public String access_token;
    /**
     * ActivityLauncher reports uid and expire_in as strings.
     */
    public long expire_in;
}
