// Stand-in for the Fyber ad SDK (not served by any registry here): asks for the coins credited to a
// currency since the last request for it. A test credits coins (as the ad service would after an offer)
// and can make the next requests fail.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyRequester {

  public static final String DEFAULT_CURRENCY_ID = "coins";

  //The stand-in's ledger: 
  private static final Map<String, Double> coins_credited = new HashMap<>();
  private static final Map<String, String> latest_transaction_ids = new HashMap<>();
  private static int transactions = 0;
  private static int errors_left = 0;
  private static String error_code;
  private static String error_message;

  private final VirtualCurrencyCallback callback;
  private String currency_id;

  private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
    this.callback = callback;
  }
  public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
    return new VirtualCurrencyRequester(callback);
  }
  public VirtualCurrencyRequester notifyUserOnReward(boolean notify) {
    return this;
  }
  public VirtualCurrencyRequester forCurrencyId(String currency_id) {
    this.currency_id = currency_id;
    return this;
  }
  public void request(Context context) {
    if(Fyber.request_error != null) {
      callback.onRequestError(Fyber.request_error);
      return;
    }
    if(errors_left > 0) {
      errors_left--;
      callback.onError(new VirtualCurrencyErrorResponse(error_code, error_message));
      return;
    }
    String id = (currency_id != null) ? currency_id : DEFAULT_CURRENCY_ID;
    Double delta = coins_credited.remove(id);
    callback.onSuccess(new VirtualCurrencyResponse(id, (delta != null) ? delta : 0, latest_transaction_ids.get(id), currency_id == null));
  }

  public static void credit(String currency_id, double coins) {
    coins_credited.merge(currency_id, coins, Double::sum);
    transactions++;
    latest_transaction_ids.put(currency_id, "transaction-" + transactions);
  }
  public static void failNext(int count, String code, String message) {
    errors_left = count;
    error_code = code;
    error_message = message;
  }
  public static void reset() {
    coins_credited.clear();
    latest_transaction_ids.clear();
    transactions = 0;
    errors_left = 0;
  }
}
