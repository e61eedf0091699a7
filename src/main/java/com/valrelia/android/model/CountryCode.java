package com.valrelia.android.model;

/** A country of the phone-number picker: numeric id (ISO 3166) and dial code. */
public class CountryCode {
    /**
     * Plain ints, so leading zeros of a numeric id are lost and must be added back when it is
     * shown as three digits.
     */
    private final int id;
    private final int dialCode;

    public CountryCode(int id, int dialCode) {
        this.id = id;
        this.dialCode = dialCode;
    }

    public int getId() {
        return id;
    }

    public int getDialCode() {
        return dialCode;
    }
}
