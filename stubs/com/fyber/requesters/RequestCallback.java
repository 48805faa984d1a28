// Stand-in for the Fyber ad SDK (not served by any registry here): the answer to an ad request.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
  void onAdAvailable(Intent intent);
  void onAdNotAvailable(AdFormat ad_format);
  void onRequestError(RequestError requestError);
}
