/*
 * Tests FyberService through a launched DEAndroidFrameworkActivity: each test begins with reset
 * SDK state, drives the service's prepare, play and reward-check calls, and checks three things.
 * These are the ready-state array the service writes into the activity, the events every listener
 * appends to one shared list, and the ad screens started for a result. The Fyber classes answer
 * each request synchronously from static state the test sets, so most paths complete inside the
 * call. The virtual-currency retries run on their own threads and need runRetries to settle. A
 * test completes an ad screen by handing its result back to the activity, which forwards it to the
 * service.
 */
package com.vellaro.fyber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.vellaro.androidframework.DEAndroidFrameworkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FyberServiceTest {

  /**
   * Kept so a test can destroy the activity, which de-initialises the service.
   */
  ActivityController<DEAndroidFrameworkActivity> controller;
  DEAndroidFrameworkActivity activity;
  FyberService service;
  Set<Thread> threads_before;
  /**
   * Every listener appends to this one list, so an assertion checks both which callbacks fired and
   * their order across callbacks.
   */
  final List<String> events = new ArrayList<>();

  /**
   * Each event string carries the callback's flag, for example "finished true" then "reward false"
   * for a video closed without finishing.
   */
  final FyberService.VideoPlaybackFinishedListener video_listener = new FyberService.VideoPlaybackFinishedListener() {
    public void onAdPlaybackStarted() { events.add("started"); }
    public void onAdPlaybackFinished(boolean success) { events.add("finished " + success); }
    public void onAdReward(boolean success) { events.add("reward " + success); }
  };
  final FyberService.InterstitialPlaybackFinishedListener interstitial_listener = new FyberService.InterstitialPlaybackFinishedListener() {
    public void onAdPlaybackStarted() { events.add("started"); }
    public void onAdPlaybackFinished() { events.add("finished"); }
  };
  final FyberService.OfferwallLifetimeListener offerwall_listener = new FyberService.OfferwallLifetimeListener() {
    public void onAdPlaybackStarted() { events.add("started"); }
    public void onAdPlaybackFinished(boolean finished_successfully) { events.add("finished " + finished_successfully); }
  };
  final FyberService.OfferwallRewardListener reward_listener = new FyberService.OfferwallRewardListener() {
    public void onAdReward(String currency_id, int delta_of_coins) { events.add(currency_id + " " + delta_of_coins); }
  };

  @Before
  public void launch() {
    ShadowLog.stream = System.out;
    Fyber.reset();
    controller = Robolectric.buildActivity(DEAndroidFrameworkActivity.class).setup();
    activity = controller.get();
    service = activity.fyber_service;
    // Snapshot taken after setup, so runRetries waits only on threads that start during the test
    // itself.
    threads_before = Thread.getAllStackTraces().keySet();
  }

  // The ad screen the service launched: its request code, then its result handed back to the activity.
  private void finishAdScreen(int request_code, int result_code, Intent data) {
    // Takes the oldest screen started for a result; matching its request code shows the service
    // used the ACTIVITYREQ constant for that ad type.
    IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(request_code, launched.requestCode);
    shadowOf(activity).receiveResult(launched.intent, result_code, data);
  }

  private static Intent engagement(String status) {
    // The tests expect "CLOSE_FINISHED" in this extra to earn a reward, and any other status not
    // to.
    return new Intent().putExtra("ENGAGEMENT_STATUS", status);
  }

  // Runs the delayed retries to the end: each waits a second on a thread of its own, then posts to the
  // main looper, where the retry starts the next thread on an error.
  private void runRetries() throws InterruptedException {
    ShadowLooper main_looper = shadowOf(Looper.getMainLooper());
    while(true) {
      // Each join is capped at five seconds so a stuck thread cannot hang the test; threads
      // started by a retry are picked up on the next pass of the loop.
      for(Thread thread : Thread.getAllStackTraces().keySet()) {
        if(!threads_before.contains(thread)) thread.join(5000);
      }
      // Stops only when no posted message remains; idle() runs the posted retries, and a failing
      // retry starts another thread, hence the loop.
      if(main_looper.isIdle()) return;
      main_looper.idle();
    }
  }

  //---------------------------------------------------------------------
  //                 MAIN PATHS:
  //---------------------------------------------------------------------
  @Test
  public void prepareAdVideoAlsoPreparesTheOfferwall() {
    service.PrepareAdVideo();
    // Positions follow AD_TYPE numbers: video, interstitial, offerwall. Preparing the video leaves
    // both the video and offerwall entries true.
    assertArrayEquals(new boolean[] {true, false, true}, activity.adtype_readystates);
  }

  @Test
  public void prepareAdInterstitial() {
    service.PrepareAdInterstitial();
    assertArrayEquals(new boolean[] {false, true, false}, activity.adtype_readystates);
  }

  @Test
  public void prepareAdOfferwall() {
    service.PrepareAdOfferwall();
    assertArrayEquals(new boolean[] {false, false, true}, activity.adtype_readystates);
  }

  @Test
  public void statesAreAnsweredAndReportedAgain() {
    service.PrepareAdInterstitial();
    assertFalse(service.AdIsReadyVideo());
    assertTrue(service.AdIsReadyInterstitial());
    assertFalse(service.AdIsReadyOfferwall());
    assertFalse(service.AdIsPlaying());

    // Filling the array with wrong values shows that reporting rewrites all three entries from the
    // service's own state.
    activity.adtype_readystates = new boolean[] {true, false, true};
    service.ReportAllAdtypeReadystates();
    assertArrayEquals(new boolean[] {false, true, false}, activity.adtype_readystates);
  }

  @Test
  public void playAdVideoRewardsAFinishedVideo() {
    service.PrepareAdVideo();
    service.PlayAdVideo(video_listener);
    // Playback counts as started as soon as the screen is launched, before any result arrives.
    assertTrue(service.AdIsPlaying());
    assertEquals(Arrays.asList("started"), events);

    // Finish comes before reward. Afterwards the video is no longer ready in the service or in the
    // activity's array, so it must be prepared again before another play.
    finishAdScreen(FyberService.ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED, Activity.RESULT_OK, engagement("CLOSE_FINISHED"));
    assertEquals(Arrays.asList("started", "finished true", "reward true"), events);
    assertFalse(service.AdIsPlaying());
    assertFalse(service.AdIsReadyVideo());
    assertFalse(activity.adtype_readystates[FyberService.AD_TYPE.VIDEO.getNumeric()]);
  }

  @Test
  public void playAdInterstitial() {
    service.PrepareAdInterstitial();
    service.PlayAdInterstitial(interstitial_listener);
    // An interstitial result needs no engagement data; null is accepted and finished carries no
    // flag.
    finishAdScreen(FyberService.ACTIVITYREQ_INTERSTITIAL_PLAYBACK_FINISHED, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList("started", "finished"), events);
    assertFalse(service.AdIsReadyInterstitial());
    assertFalse(activity.adtype_readystates[FyberService.AD_TYPE.INTERSTITIAL.getNumeric()]);
  }

  @Test
  public void playAdOfferwall() {
    service.PrepareAdOfferwall();
    service.PlayAdOfferwall(offerwall_listener);
    finishAdScreen(FyberService.ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList("started", "finished true"), events);
    assertFalse(service.AdIsReadyOfferwall());
    assertFalse(activity.adtype_readystates[FyberService.AD_TYPE.OFFER_WALL.getNumeric()]);
  }

  @Test
  public void offerwallRewardIsTheGoldCreditedSinceTheLastCheck() {
    // Two currencies are credited, but only gold is reported, so the service asks for that
    // currency. Each successful request removes the credited coins, so the checks give 30, then 0.
    VirtualCurrencyRequester.credit("gold", 30);
    VirtualCurrencyRequester.credit("gems", 7);
    service.offerwall_CheckForReward(reward_listener);
    service.offerwall_CheckForReward(reward_listener);
    assertEquals(Arrays.asList("gold 30", "gold 0"), events);
  }

  @Test
  public void destroyDropsTheCallbacks() throws InterruptedException {
    // One failure makes the first check schedule a retry. Destroying the activity before the retry
    // runs means no event reaches the listener, and each callback field ends up null.
    VirtualCurrencyRequester.failNext(1, "ERROR_INVALID_RESPONSE", "no balance");
    service.offerwall_CheckForReward(reward_listener);
    controller.destroy();
    runRetries();
    assertTrue(events.isEmpty());
    assertNull(service.video_cb_request);
    assertNull(service.video_cb_virtualcurrency);
    assertNull(service.interstitial_cb_request);
    assertNull(service.offerwall_cb_request);
    assertNull(service.offerwall_vc_manager);
  }

  //---------------------------------------------------------------------
  //                 PREPARE RULES:
  //---------------------------------------------------------------------
  @Test
  public void noAdIsReportedNotReady() {
    // Every format answers that no ad is available, so each prepare writes false over the entries
    // that were true.
    Fyber.formats_without_ad.addAll(Arrays.asList(AdFormat.values()));
    activity.adtype_readystates = new boolean[] {true, true, true};
    service.PrepareAdVideo();
    service.PrepareAdInterstitial();
    assertArrayEquals(new boolean[] {false, false, false}, activity.adtype_readystates);
  }

  @Test
  public void requestErrorIsOnlyLogged() {
    // A request error leaves the activity's array untouched, though the service itself answers not
    // ready for every type.
    Fyber.request_error = RequestError.NETWORK_ERROR;
    activity.adtype_readystates = new boolean[] {true, true, true};
    service.PrepareAdVideo();
    service.PrepareAdInterstitial();
    assertArrayEquals(new boolean[] {true, true, true}, activity.adtype_readystates);
    assertFalse(service.AdIsReadyVideo() || service.AdIsReadyInterstitial() || service.AdIsReadyOfferwall());
  }

  @Test
  public void aReadyAdIsNotRequestedAgain() {
    service.PrepareAdVideo();
    service.PrepareAdInterstitial();
    // From here any new request would answer no ad and write false. The array staying all true
    // shows that formats already ready are not requested again.
    Fyber.formats_without_ad.addAll(Arrays.asList(AdFormat.values()));
    service.PrepareAdVideo();
    service.PrepareAdInterstitial();
    assertArrayEquals(new boolean[] {true, true, true}, activity.adtype_readystates);
  }

  @Test
  public void nothingHappensBeforeInit() {
    // A service that was never initialised ignores every prepare and play call: nothing becomes
    // ready and no listener fires.
    FyberService not_initialised = new FyberService();
    not_initialised.PrepareAdVideo();
    not_initialised.PrepareAdInterstitial();
    not_initialised.PlayAdVideo(video_listener);
    not_initialised.PlayAdInterstitial(interstitial_listener);
    not_initialised.PlayAdOfferwall(offerwall_listener);
    assertFalse(not_initialised.AdIsReadyVideo() || not_initialised.AdIsReadyInterstitial() || not_initialised.AdIsReadyOfferwall());
    assertTrue(events.isEmpty());
  }

  @Test
  public void nothingHappensWhileAnAdPlays() {
    service.PrepareAdVideo();
    service.PlayAdVideo(video_listener);
    // Consumes the video's screen, so the final null check proves nothing else was launched.
    shadowOf(activity).getNextStartedActivityForResult();

    // While the video plays, prepare leaves the interstitial not ready, and playing the offerwall
    // launches nothing and adds no event.
    service.PrepareAdInterstitial();
    service.PlayAdOfferwall(offerwall_listener);
    assertFalse(service.AdIsReadyInterstitial());
    assertEquals(Arrays.asList("started"), events);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  //---------------------------------------------------------------------
  //                 PLAY RULES:
  //---------------------------------------------------------------------
  @Test
  public void nothingIsLaunchedWhenNotReady() {
    // With nothing prepared, each play call returns without launching a screen or calling its
    // listener.
    service.PlayAdVideo(video_listener);
    service.PlayAdInterstitial(interstitial_listener);
    service.PlayAdOfferwall(offerwall_listener);
    assertFalse(service.AdIsPlaying());
    assertTrue(events.isEmpty());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // Those calls' listeners hear nothing of the next ad that plays.
    service.PrepareAdOfferwall();
    service.PlayAdOfferwall(offerwall_listener);
    finishAdScreen(FyberService.ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList("started", "finished true"), events);
  }

  @Test
  public void aResultIsIgnoredWhenNoAdPlays() {
    service.PrepareAdOfferwall();
    // Fed directly to the service with no playback in progress, a cancelled result is ignored: the
    // offerwall stays ready in the service and in the activity.
    service.onActivityResult(FyberService.ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED, Activity.RESULT_CANCELED, null);
    assertTrue(service.AdIsReadyOfferwall());
    assertTrue(activity.adtype_readystates[FyberService.AD_TYPE.OFFER_WALL.getNumeric()]);
  }

  @Test
  public void anotherEngagementStatusIsNotRewarded() {
    service.PrepareAdVideo();
    service.PlayAdVideo(video_listener);
    // RESULT_OK with any status other than "CLOSE_FINISHED" still reports finished true, but
    // reward false.
    finishAdScreen(FyberService.ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED, Activity.RESULT_OK, engagement("CLOSE_ABORTED"));
    assertEquals(Arrays.asList("started", "finished true", "reward false"), events);
  }

  @Test
  public void aCancelledVideoOrInterstitialEndsThePlayback() {
    service.PrepareAdVideo();
    service.PlayAdVideo(video_listener);
    // One video is first played to completion and the events are cleared, so the next round shows
    // a cancel that follows an earlier success.
    finishAdScreen(FyberService.ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED, Activity.RESULT_OK, engagement("CLOSE_FINISHED"));
    events.clear();
    service.PrepareAdVideo();
    service.PlayAdVideo(video_listener);
    // A cancelled video reports finished true and reward false, and playback ends.
    finishAdScreen(FyberService.ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("started", "finished true", "reward false"), events);
    assertFalse(service.AdIsPlaying());

    service.PrepareAdInterstitial();
    service.PlayAdInterstitial(interstitial_listener);
    // A cancelled interstitial reports a plain finish and ends the playback.
    finishAdScreen(FyberService.ACTIVITYREQ_INTERSTITIAL_PLAYBACK_FINISHED, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("started", "finished true", "reward false", "started", "finished"), events);
    assertFalse(service.AdIsPlaying());
  }

  @Test
  public void aCancelledOfferwallFinishesUnsuccessfully() {
    service.PrepareAdOfferwall();
    service.PlayAdOfferwall(offerwall_listener);
    // Unlike video and interstitial, a cancelled offerwall finishes with false and is no longer
    // ready.
    finishAdScreen(FyberService.ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("started", "finished false"), events);
    assertFalse(service.AdIsPlaying());
    assertFalse(service.AdIsReadyOfferwall());
  }

  //---------------------------------------------------------------------
  //                 OFFERWALL REWARD RULES:
  //---------------------------------------------------------------------
  @Test
  public void coinsAreTruncated() {
    // 12.9 coins arrive as 12: the fraction is dropped, not rounded.
    VirtualCurrencyRequester.credit("gold", 12.9);
    service.offerwall_CheckForReward(reward_listener);
    assertEquals(Arrays.asList("gold 12"), events);
  }

  @Test
  public void errorsAreRetriedASecondApartFiveTimes() throws InterruptedException {
    VirtualCurrencyRequester.credit("gold", 5);
    // Five errors mean the first request and four retries fail, and the fifth retry gets the
    // coins.
    VirtualCurrencyRequester.failNext(5, "ERROR_INVALID_RESPONSE", "no balance");
    long start = SystemClock.uptimeMillis();
    service.offerwall_CheckForReward(reward_listener);
    // The first request failed, so nothing is reported before the retries run.
    assertTrue(events.isEmpty());

    runRetries();
    assertEquals(Arrays.asList("gold 5"), events);
    // Five one-second waits before the retries add exactly 5000 ms to the Robolectric clock.
    assertEquals(5000, SystemClock.uptimeMillis() - start);
  }

  @Test
  public void noRewardAfterErrorsPastFiveRetries() throws InterruptedException {
    VirtualCurrencyRequester.credit("gold", 5);
    // Six errors outlast the first request plus five retries, so the check gives up and the
    // listener hears nothing, not even a zero reward.
    VirtualCurrencyRequester.failNext(6, "ERROR_INVALID_RESPONSE", "no balance");
    service.offerwall_CheckForReward(reward_listener);
    runRetries();
    assertTrue(events.isEmpty());
  }

  @Test
  public void aRequestErrorIsRetriedToo() throws InterruptedException {
    VirtualCurrencyRequester.credit("gold", 5);
    // Only the first request meets the request error; it is cleared before the retries run, so a
    // request error takes the same retry path as an error response.
    Fyber.request_error = RequestError.NETWORK_ERROR;
    service.offerwall_CheckForReward(reward_listener);
    Fyber.request_error = null;
    runRetries();
    assertEquals(Arrays.asList("gold 5"), events);
  }
}
