package com.valrelia.android.dc.domain.model;

/** HTTP method of a RequestBuilder request. */
public enum HttpMethod {
    /**
     * DataCollect sends /dc as POST.
     */
    GET, POST
}
