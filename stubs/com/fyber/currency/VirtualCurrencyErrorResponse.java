// Stand-in for the Fyber ad SDK (not served by any registry here): a virtual-currency request's error.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
  private final String error_code;
  private final String error_message;

  public VirtualCurrencyErrorResponse(String error_code, String error_message) {
    this.error_code = error_code;
    this.error_message = error_message;
  }
  public String getErrorCode() { return error_code; }
  public String getErrorMessage() { return error_message; }
}
