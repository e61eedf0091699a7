package com.valrelia.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Saved accounts: user name -> password, in the order they were saved. */
public class UNamePwdMap {
    /**
     * LinkedHashMap keeps first-save order. Putting an existing name again keeps its place.
     */
    public Map<String, String> mUNamepwdMap = new LinkedHashMap<String, String>();
}
