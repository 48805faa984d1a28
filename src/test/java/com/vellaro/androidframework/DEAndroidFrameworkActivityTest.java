/*
 * Launches the activity under Robolectric and checks that creating it starts the Fyber SDK with
 * the activity's app id and security token, which Fyber.start records in static fields.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.assertEquals;

import com.fyber.Fyber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DEAndroidFrameworkActivityTest {

  @Before
  public void resetSdk() {
    ShadowLog.stream = System.out;
    // Clears the static SDK state, so an earlier test's start cannot satisfy these assertions.
    Fyber.reset();
  }

  @Test
  public void launchInitsTheServiceAndStartsTheSdk() {
    Robolectric.buildActivity(DEAndroidFrameworkActivity.class).setup();

    assertEquals(DEAndroidFrameworkActivity.FYBER_APP_ID, Fyber.started_app_id);
    assertEquals(DEAndroidFrameworkActivity.FYBER_SECURITY_TOKEN, Fyber.started_security_token);
  }
}
