// Stand-in for the Fyber ad SDK (not served by any registry here): the three ad formats.
package com.fyber.ads;

public enum AdFormat {
  REWARDED_VIDEO,
  INTERSTITIAL,
  OFFER_WALL
}
