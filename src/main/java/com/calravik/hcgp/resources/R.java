package com.calravik.hcgp.resources;

/**
 * R
 */
public final class R {

  private R() {
  }

  /**
   * string
   */
  public static final class string {

    /**
     * app_name
     */
    public static final int app_name = 0x7f0c001e;


    /**
     * appsflyer_dev_key
     */
    public static final int appsflyer_dev_key = 0x7f0c001f;

    public static final int default_web_client_id =  0x7f0c0049 ;

    public static final int facebook_app_id =  0x7f0c004a ;

    public static final int fb_login_protocol_scheme =  0x7f0c004b ;

    private string() {
    }
  }
}
