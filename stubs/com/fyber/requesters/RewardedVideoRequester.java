// Stand-in for the Fyber ad SDK (not served by any registry here): requests a rewarded video.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester extends AdRequester {
  private RewardedVideoRequester(RequestCallback callback) {
    super(callback, AdFormat.REWARDED_VIDEO);
  }
  public static RewardedVideoRequester create(RequestCallback callback) {
    return new RewardedVideoRequester(callback);
  }
  /**
   * The requester is ignored in this stub. The SDK uses it to query the reward after a completed
   * video.
   */
  public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
    return this;
  }
  public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
    return this;
  }
}
