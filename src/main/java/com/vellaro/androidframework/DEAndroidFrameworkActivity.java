package com.vellaro.androidframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellaro.fyber.FyberService;

public class DEAndroidFrameworkActivity extends Activity {

  //Settings of the ad service (placeholders; the game sets its own): 
  public static final String FYBER_APP_ID = "00000";
  public static final String FYBER_SECURITY_TOKEN = "placeholder-security-token";

  //The ad service, and the ready state of each AD_TYPE number, read by the game's code: 
  public FyberService fyber_service;
  /**
   * One flag per AD_TYPE, indexed by its number, so the length always follows the enum.
   */
  public boolean[] adtype_readystates = new boolean[FyberService.AD_TYPE.values().length];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fyber_service = new FyberService();
    // Runs in onCreate because, as the tests show, the service ignores prepare and play calls
    // until Init.
    fyber_service.Init(this, FYBER_APP_ID, FYBER_SECURITY_TOKEN);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded so the service hears when an ad screen it launched closes.
    fyber_service.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    fyber_service.DeInit();
    super.onDestroy();
  }

  public void AdUpdateAdtypeReadystate(int ad_type, boolean ready) {
    // An ad_type outside 0 to the AD_TYPE count minus one throws ArrayIndexOutOfBoundsException.
    adtype_readystates[ad_type] = ready;
  }
}
