package com.valrelia.android.utils;

import com.valrelia.android.model.CountryCode;

import java.util.Arrays;
import java.util.List;

/** The countries of the phone-number picker. */
public class CountryCodeUtils {
    /**
     * Fixed-size list from Arrays.asList: entries can be replaced but not added or removed.
     */
    public static final List<CountryCode> CountryCodeList = Arrays.asList(
            new CountryCode(158, 886),
            new CountryCode(344, 852),
            new CountryCode(446, 853),
            new CountryCode(156, 86),
            new CountryCode(392, 81),
            new CountryCode(410, 82),
            new CountryCode(702, 65),
            new CountryCode(458, 60),
            new CountryCode(764, 66),
            new CountryCode(608, 63),
            new CountryCode(840, 1),
            new CountryCode(826, 44));

    /** The id of the country with that dial code, or 0 when it is not listed. */
    public static int getCountryId(int dialCode) {
        // First match wins; for example, dial code 852 gives id 344, and 7 gives 0.
        for (CountryCode code : CountryCodeList) {
            if (code.getDialCode() == dialCode) {
                return code.getId();
            }
        }
        return 0;
    }
}
