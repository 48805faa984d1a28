// Stand-in for the Fyber ad SDK (not served by any registry here): an ad request of one format, answered at once.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

abstract class AdRequester {
  private final RequestCallback callback;
  private final AdFormat format;

  AdRequester(RequestCallback callback, AdFormat format) {
    this.callback = callback;
    this.format = format;
  }
  public void request(Context context) {
    if(Fyber.request_error != null) {
      callback.onRequestError(Fyber.request_error);
    }
    else if(Fyber.formats_without_ad.contains(format)) {
      callback.onAdNotAvailable(format);
    }
    else {
      //The Intent names the format's ad screen: 
      callback.onAdAvailable(new Intent("com.fyber.ads." + format.name()));
    }
  }
}
