package com.valrelia.android.model;

/** A country of the phone-number picker: numeric id (ISO 3166), name and dial code. */
public class CountryCode {
    private final int id;
    private final String name;
    private final int dialCode;

    public CountryCode(int id, String name, int dialCode) {
        this.id = id;
        this.name = name;
        this.dialCode = dialCode;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDialCode() {
        return dialCode;
    }
}
