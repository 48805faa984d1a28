// Stand-in for the Fyber ad SDK (not served by any registry here): the coins credited since the last request.
package com.fyber.currency;

public class VirtualCurrencyResponse {
  private final String currency_id;
  private final double delta_of_coins;
  private final String latest_transaction_id;
  private final boolean is_default;

  public VirtualCurrencyResponse(String currency_id, double delta_of_coins, String latest_transaction_id, boolean is_default) {
    this.currency_id = currency_id;
    this.delta_of_coins = delta_of_coins;
    this.latest_transaction_id = latest_transaction_id;
    this.is_default = is_default;
  }
  public String getCurrencyId() { return currency_id; }
  /**
   * Gives the id as the name in this stub, unlike the SDK, which reports the currency's name.
   */
  public String getCurrencyName() { return currency_id; }
  public double getDeltaOfCoins() { return delta_of_coins; }
  public String getLatestTransactionId() { return latest_transaction_id; }
  public boolean isDefault() { return is_default; }
}
