// Stand-in for the Fyber ad SDK (not served by any registry here; an ad service is not rebuilt).
// It answers every request at once, on the caller's thread, from the static state below, which a test
// sets and resets: no network, no timers, and no notices or screens of its own, so their settings are not kept.
package com.fyber;

import android.app.Activity;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyRequester;

import java.util.EnumSet;
import java.util.Set;

public class Fyber {

  //The stand-in's state: 
  public static String started_app_id;
  public static String started_security_token;
  public static final Set<AdFormat> formats_without_ad = EnumSet.noneOf(AdFormat.class);
  public static RequestError request_error;      //When set, every request answers onRequestError. 

  private final String app_id;
  private String security_token;

  private Fyber(String app_id) {
    this.app_id = app_id;
  }
  public static Fyber with(String app_id, Activity activity) {
    return new Fyber(app_id);
  }
  public Fyber withSecurityToken(String security_token) {
    this.security_token = security_token;
    return this;
  }
  public Settings start() {
    started_app_id = app_id;
    started_security_token = security_token;
    return new Settings();
  }

  public static void reset() {
    started_app_id = null;
    started_security_token = null;
    formats_without_ad.clear();
    request_error = null;
    VirtualCurrencyRequester.reset();
  }

  public static class Settings {
    public Settings notifyUserOnCompletion(boolean notify) {
      return this;
    }
  }
}
