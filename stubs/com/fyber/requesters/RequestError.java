// Stand-in for the Fyber ad SDK (not served by any registry here): why a request failed.
package com.fyber.requesters;

public enum RequestError {
  NETWORK_ERROR
}
