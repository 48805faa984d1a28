// Stand-in for the Fyber ad SDK (not served by any registry here): requests an interstitial.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class InterstitialRequester extends AdRequester {
  private InterstitialRequester(RequestCallback callback) {
    super(callback, AdFormat.INTERSTITIAL);
  }
  public static InterstitialRequester create(RequestCallback callback) {
    return new InterstitialRequester(callback);
  }
}
