// Stand-in for the Fyber ad SDK (not served by any registry here): requests the offerwall.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class OfferWallRequester extends AdRequester {
  private OfferWallRequester(RequestCallback callback) {
    super(callback, AdFormat.OFFER_WALL);
  }
  public static OfferWallRequester create(RequestCallback callback) {
    return new OfferWallRequester(callback);
  }
  public OfferWallRequester closeOnRedirect(boolean close) {
    return this;
  }
}
