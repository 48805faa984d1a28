// Stand-in for the Fyber ad SDK (not served by any registry here): the answer to a virtual-currency request.
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
  void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse);
  void onRequestError(RequestError requestError);
  void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse);
}
