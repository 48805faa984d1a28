/*
 * Wraps the Fyber ads SDK for a host activity, covering rewarded video, interstitial and
 * offerwall. Init builds the request callbacks and starts the SDK; the Prepare methods then
 * request ads, and the callbacks store each returned intent, set a ready flag and report it to the
 * activity. A Play method launches the stored intent with startActivityForResult, and the host
 * must pass results to onActivityResult, which clears readiness and ends playback through the
 * listeners. One ad_is_playing flag blocks new requests and plays until a result arrives.
 * Offerwall rewards come from a separate virtual currency polling chain that retries on failure.
 */
package com.vellaro.fyber;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.vellaro.androidframework.DEAndroidFrameworkActivity;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;

public class FyberService {
  
  /**
   * Constant gate read by LogMessage; while it is true, every diagnostic line in this class goes
   * to the debug log.
   */
  private final boolean DEBUG_MESSAGES = true;
  
  //---------------------------------------------------------------------
  //                PRIVATE SECTION:
  //---------------------------------------------------------------------
  public static final String LOGTAG = "DE_" + "Fyber";

  //Delegates: 
  DEAndroidFrameworkActivity activity; 
  /**
   * Only Init sets this. Every Prepare and Play method checks it first, and DeInit does not clear
   * it.
   */
  boolean initialised = false; 

  //References to Fyber callbacks: 
  RequestCallback video_cb_request;
  /**
   * Built once in Init and handed to the SDK requesters, so the SDK reports back through these
   * objects rather than through the class.
   */
  VirtualCurrencyCallback video_cb_virtualcurrency;
  RequestCallback interstitial_cb_request;
  RequestCallback offerwall_cb_request;
  
  //Ready states: 
  boolean video_is_ready = false;
  boolean video_reward_paid = false;         //If the reward for the last video has been paid. 
  /**
   * Each ready flag is set true only by onAdAvailable and cleared by onAdNotAvailable or by a
   * finished playback in onActivityResult.
   */
  boolean interstitial_is_ready = false;
  boolean offerwall_is_ready = false;
  
  //Offer Wall VC manager: 
  OfferwallVCManager offerwall_vc_manager = new OfferwallVCManager(); 
  
  //Req/Res for ads: 
  Intent video_intent;    //This is kept so we can start the ad via startActivityForResult ...
  /**
   * Filled by onAdAvailable and launched by the matching Play method; a stale intent is never
   * launched while its ready flag is false.
   */
  Intent interstitial_intent; 
  Intent offerwall_intent; 
  
  //ACTIVITY CODES: 
  public static final int ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED = 2020; 
  /**
   * Each type has its own request code so onActivityResult can tell which ad the returned result
   * belongs to.
   */
  public static final int ACTIVITYREQ_INTERSTITIAL_PLAYBACK_FINISHED = 2021; 
  public static final int ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED = 2022; 
  
  //Listeners: 
  VideoPlaybackFinishedListener             video_listener_playbackfinished_current; 
  /**
   * Set only while an ad of that type is playing, then read and cleared by OnAdPlaybackFinish.
   */
  InterstitialPlaybackFinishedListener      interstitial_listener_playbackfinished_current; 
  OfferwallLifetimeListener                 offerwall_listener_lifetime_current; 
  
  //Ad playback: 
  boolean                     ad_is_playing       = false;  //Are we playing an ad right now? 
  int                         ad_type_current     = 0;      //AD TYPES: 0 = REWARDED_VIDEO; 1 = INTERSTITIAL; 2 = OFFERWALL 
  
  /**
   * Must run before any Prepare or Play call, because those return early until initialised is
   * true. The activity is kept for SDK requests, launching ads and readiness reports, and all
   * three request callbacks exist before the SDK is started.
   */
  public void Init(final DEAndroidFrameworkActivity activity, final String app_id, String security_token) {
    
    this.activity = activity;
    
    // Set before the SDK start call, so the guards in the Prepare and Play methods do not wait for
    // the start to finish.
    initialised = true; 

    //REWARDED VIDEO REQ
    video_cb_request = new RequestCallback() { 
      @Override
      public void onAdAvailable(Intent intent) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::video_cb_request::onAdAvailable"); 

        // The flag and intent are stored before the activity is notified, so a PlayAdVideo call
        // made from inside that notification finds the ad ready.
        video_is_ready = true; 
        video_intent = intent; 
        activity.AdUpdateAdtypeReadystate(AD_TYPE.VIDEO.getNumeric(), true); 
        
      } 
      @Override
      public void onAdNotAvailable(AdFormat ad_format) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::video_cb_request::onAdNotAvailable"); 

        // The old intent is left in place, but the false flag keeps PlayAdVideo from launching it.
        video_is_ready = false; 
        activity.AdUpdateAdtypeReadystate(AD_TYPE.VIDEO.getNumeric(), false); 
        
      } 
      @Override
      public void onRequestError(RequestError requestError) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::video_cb_request::onRequestError"); 
        // A request error only logs: the ready flag and the activity's readiness state stay as
        // they were.
        LogMessage(LOGTAG, "FyberService::video_cb_request::onRequestError requestError.name() = " + requestError.name()); 

      } 
    };
    // Attached to each video request. It only logs the SDK's currency result; the video reward
    // decision is made in onActivityResult from the engagement status.
    video_cb_virtualcurrency = new VirtualCurrencyCallback() {
      @Override
      public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onError"); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onError virtualCurrencyErrorResponse.getErrorCode = " + virtualCurrencyErrorResponse.getErrorCode()); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onError virtualCurrencyErrorResponse.getErrorMessage = " + virtualCurrencyErrorResponse.getErrorMessage()); 
        
      }
      @Override
      public void onRequestError(RequestError requestError) {
        //TEST: 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onRequestError requestError.name() = " + requestError.name()); 
      }
      @Override
      public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
        //TEST: 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess"); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess virtualCurrencyResponse.getCurrencyId() = " + virtualCurrencyResponse.getCurrencyId()); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess virtualCurrencyResponse.getCurrencyName() = " + virtualCurrencyResponse.getCurrencyName()); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess virtualCurrencyResponse.getDeltaOfCoins() = " + virtualCurrencyResponse.getDeltaOfCoins()); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess virtualCurrencyResponse.getLatestTransactionId() = " + virtualCurrencyResponse.getLatestTransactionId()); 
        LogMessage(LOGTAG, "FyberService::VirtualCurrencyCallback::onSuccess virtualCurrencyResponse.isDefault() = " + virtualCurrencyResponse.isDefault()); 
        
      }
    };
    
    //INTERSTITIAL REQ
    interstitial_cb_request = new RequestCallback() {
      @Override
      public void onAdAvailable(Intent intent) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::interstitial_cb_request::onAdAvailable"); 
        
        interstitial_is_ready = true; 
        interstitial_intent = intent; 
        // Same pattern as the video callback: store the intent and flag first, then report ready.
        activity.AdUpdateAdtypeReadystate(AD_TYPE.INTERSTITIAL.getNumeric(), true); 
        
      }
      @Override
      public void onAdNotAvailable(AdFormat ad_format) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::interstitial_cb_request::onAdNotAvailable"); 

        interstitial_is_ready = false; 
        activity.AdUpdateAdtypeReadystate(AD_TYPE.INTERSTITIAL.getNumeric(), false); 
        
      }
      @Override
      public void onRequestError(RequestError requestError) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::interstitial_cb_request::onRequestError"); 
        LogMessage(LOGTAG, "FyberService::interstitial_cb_request::onRequestError requestError.name() = " + requestError.name()); 

      }
    };
    
    //OFFERWALL REQ
    offerwall_cb_request = new RequestCallback() {
      @Override
      public void onAdAvailable(Intent intent) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_request::onAdAvailable"); 

        offerwall_is_ready = true; 
        offerwall_intent = intent; 
        // The offerwall index comes from AD_TYPE, so the activity receives 2 here.
        activity.AdUpdateAdtypeReadystate(AD_TYPE.OFFER_WALL.getNumeric(), true); 
        
      }
      @Override
      public void onAdNotAvailable(AdFormat ad_format) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_request::onAdNotAvailable"); 
        
        offerwall_is_ready = false; 
        activity.AdUpdateAdtypeReadystate(AD_TYPE.OFFER_WALL.getNumeric(), false); 
        
      }
      @Override
      public void onRequestError(RequestError requestError) {
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_request::onRequestError"); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_request::onRequestError requestError.name() = " + requestError.name()); 

      }
    };
    
    //Fyber initialisation: 
    Fyber.with(app_id, activity)
    .withSecurityToken(security_token)
    .start().notifyUserOnCompletion(false);
    
    //TEST: 
    LogMessage(LOGTAG, "Fyber::start()"); 
    
  }
  /**
   * Drops the callback references and the VC manager, ending its pending retries. The initialised
   * flag is left as it is.
   */
  public void DeInit() {
    //Release the callbacks and the VC manager: 
    if(offerwall_vc_manager != null) offerwall_vc_manager.retries_left = 0; 
    video_cb_request = null; 
    video_cb_virtualcurrency = null; 
    interstitial_cb_request = null; 
    offerwall_cb_request = null; 
    // Pending retry tasks still hold the old manager through their own reference; with
    // retries_left at zero their check fails and the chain stops.
    offerwall_vc_manager = null; 
  } 

  public void PrepareAdVideo() {

    // While an ad plays, no new requests are made, so a result cannot replace the intent or ready
    // state of the running ad.
    if(!initialised || ad_is_playing) return; 

    //TEST: 
    LogMessage(LOGTAG, "FyberService::PrepareAdVideo"); 
    
    // An ad already loaded is not requested again; control still falls through to the offerwall
    // preparation below.
    if(video_is_ready) {
      LogMessage(LOGTAG, "FyberService::PrepareAdVideo already ready"); 
    }
    else {
      // Gives the video request a currency query with the SDK's own reward notice turned off.
      VirtualCurrencyRequester virtual_currency_requester = VirtualCurrencyRequester.create(video_cb_virtualcurrency)
          .notifyUserOnReward(false);
      
      //TEST: 
      LogMessage(LOGTAG, "FyberService::PrepareAdVideo RewardedVideoRequester.create.request(...)"); 
      
      RewardedVideoRequester.create(video_cb_request)
      .withVirtualCurrencyRequester(virtual_currency_requester)
      .notifyUserOnCompletion(false)
      .request(activity);
    }

    // Preparing video also prepares the offerwall; that call has the same initialised and playing
    // guards.
    PrepareAdOfferwall(); 
    
  }
  public void PrepareAdInterstitial() {
    
    if(!initialised || ad_is_playing) return; 

    //TEST: 
    LogMessage(LOGTAG, "FyberService::PrepareAdInterstitial"); 
    
    if(interstitial_is_ready) {
      LogMessage(LOGTAG, "FyberService::PrepareAdInterstitial already ready"); 
    }
    else {
      //TEST: 
      LogMessage(LOGTAG, "FyberService::PrepareAdInterstitial InterstitialRequester.create.request(...)"); 
      InterstitialRequester.create(interstitial_cb_request)
        .request(activity);
    }
  } 
  public void PrepareAdOfferwall() { 
    
    if(!initialised || ad_is_playing) return; 
    
    //TEST: 
    LogMessage(LOGTAG, "FyberService::PrepareAdOfferwall"); 
    
    if(offerwall_is_ready) {
      LogMessage(LOGTAG, "FyberService::PrepareAdOfferwall already ready"); 
    } 
    else {
      //TEST: 
      LogMessage(LOGTAG, "FyberService::PrepareAdOfferwall OfferWallRequester.create.request(...)"); 

      // closeOnRedirect(true) is passed so the offerwall closes when it redirects the user
      // elsewhere.
      OfferWallRequester.create(offerwall_cb_request)
        .closeOnRedirect(true)
        .request(activity);
    }
  } 

  /**
   * Plain reads of the ready flags; they reflect the last callback or finished playback, not a
   * fresh check with the SDK.
   */
  public boolean AdIsReadyVideo() { 
    return video_is_ready; 
  }
  public boolean AdIsReadyInterstitial() { 
    return interstitial_is_ready; 
  }
  public boolean AdIsReadyOfferwall() { 
    return offerwall_is_ready; 
  }
  /**
   * Sends all three current flags to the activity without making any request, using the AD_TYPE
   * numbers 0, 1 and 2.
   */
  public void ReportAllAdtypeReadystates() { 
    activity.AdUpdateAdtypeReadystate(AD_TYPE.VIDEO.getNumeric(), video_is_ready); 
    activity.AdUpdateAdtypeReadystate(AD_TYPE.INTERSTITIAL.getNumeric(), interstitial_is_ready); 
    activity.AdUpdateAdtypeReadystate(AD_TYPE.OFFER_WALL.getNumeric(), offerwall_is_ready); 
  }
  public boolean AdIsPlaying() {
    return ad_is_playing; 
  }
  
  /**
   * Does nothing unless initialised, idle and ready. A null listener is allowed; the ad still
   * plays, and no callbacks are made.
   */
  public void PlayAdVideo(VideoPlaybackFinishedListener listener_playbackfinished) {

    if(!initialised || ad_is_playing) return; 

    //Test: 
    LogMessage(LOGTAG, "FyberService::PlayAdVideo"); 

    if(video_is_ready) {

      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdVideo yes ready"); 

      // The listener is only stored when an ad plays. It then stays set until OnAdPlaybackFinish.
      video_listener_playbackfinished_current = listener_playbackfinished; 
      
      // Set before the listener and the launch, so a Prepare or Play call made from inside
      // onAdPlaybackStarted is turned away by the guard.
      ad_is_playing = true; 
      if(video_listener_playbackfinished_current != null) {
        video_listener_playbackfinished_current.onAdPlaybackStarted(); 
      }
        
      // The result comes back with code 2020, and only if the host forwards onActivityResult to
      // this class will ad_is_playing be cleared.
      activity.startActivityForResult(video_intent, ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED);
    }
    else {
      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdVideo not ready"); 
    }

  }
  public void PlayAdInterstitial(InterstitialPlaybackFinishedListener listener_playbackfinished) {
    
    if(!initialised || ad_is_playing) return; 

    //Test: 
    LogMessage(LOGTAG, "FyberService::PlayAdInterstitial"); 

    if(interstitial_is_ready) { 

      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdInterstitial: yes ready"); 

      // Only stored when an ad plays, as with the video listener.
      interstitial_listener_playbackfinished_current = listener_playbackfinished; 

      // Same order as the video path: mark playing, tell the listener, then launch.
      ad_is_playing = true; 
      if(interstitial_listener_playbackfinished_current != null) {
        interstitial_listener_playbackfinished_current.onAdPlaybackStarted(); 
      }
        
      // Ends through onActivityResult with code 2021.
      activity.startActivityForResult(interstitial_intent, ACTIVITYREQ_INTERSTITIAL_PLAYBACK_FINISHED);
    }
    else {
      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdInterstitial not ready"); 
    }
    
  }
  public void PlayAdOfferwall(OfferwallLifetimeListener listener_lifetime) { 
    
    if(!initialised || ad_is_playing) return; 

    //Test: 
    LogMessage(LOGTAG, "FyberService::PlayAdOfferwall"); 

    if(offerwall_is_ready) { 

      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdOfferwall: yes ready"); 

      // Only stored when an ad plays, as with the video listener.
      offerwall_listener_lifetime_current = listener_lifetime; 

      // Marked playing before the listener and launch, as with the other two types.
      ad_is_playing = true; 
      if(offerwall_listener_lifetime_current != null) {
        offerwall_listener_lifetime_current.onAdPlaybackStarted(); 
      }
        
      // Ends through onActivityResult with code 2022, where the offerwall is marked not ready
      // whatever the result.
      activity.startActivityForResult(offerwall_intent, ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED);
    } 
    else {
      //Test: 
      LogMessage(LOGTAG, "FyberService::PlayAdOfferwall not ready"); 
    }
    
  }
  
  /**
   * Installs a fresh currency callback on the current manager, sets the retry budget and sends the
   * first request. Each error or request error schedules another attempt about one second later
   * until the budget runs out, and a success passes the currency id and coin delta to
   * listener_reward.
   */
  private void offerwall_BeginVCRequests(final OfferwallRewardListener listener_reward) {
    
    //Set up offerwall_virtualcurrency callback: 
    // The callbacks keep this manager even after DeInit drops the field.
    final OfferwallVCManager owman = offerwall_vc_manager; 
    // Each call replaces the stored callback, but callbacks from earlier calls keep working on the
    // same manager through owman.
    offerwall_vc_manager.cb_virtualcurrency = new VirtualCurrencyCallback() {
      @Override
      public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
        
        // Cleared first so the delayed retry check below sees that no request is in flight.
        owman.requesting = false; 
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onError"); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onError virtualCurrencyErrorResponse.getErrorCode = " + virtualCurrencyErrorResponse.getErrorCode()); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onError virtualCurrencyErrorResponse.getErrorMessage = " + virtualCurrencyErrorResponse.getErrorMessage()); 
        
        //RETRY (after sleep): 
        activity.runOnUiThread(new Runnable() {
          public void run() {
            
            // The one second wait runs on a new thread so the UI thread is not blocked. The check
            // then goes back to the UI thread, so the manager's fields are changed on one thread
            // only.
            new Thread(new Runnable() {
              public void run() {
                SystemClock.sleep(1000); 
                activity.runOnUiThread(new Runnable() {
                  public void run() {
                    // With the budget set to 5, the first request plus five retries gives at most
                    // six requests. Each retry costs one from retries_left, and requesting stops a
                    // second retry while one is in flight.
                    if(owman.retries_left>0 && !owman.requesting) {
                      owman.retries_left--; 
                      owman.requesting = true; 
                      offerwall_SendVCRequest(); 
                    }
                  }
                });
              }
            }).start();
            
          }
        });
        
      }
      @Override
      public void onRequestError(RequestError requestError) {
        
        // Same retry path as onError: clear requesting, wait about one second off the UI thread,
        // then retry on it if budget remains.
        owman.requesting = false; 
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onRequestError requestError.name() = " + requestError.name()); 
        
        //RETRY (after sleep): 
        activity.runOnUiThread(new Runnable() {
          public void run() {
            
            new Thread(new Runnable() {
              public void run() {
                SystemClock.sleep(1000); 
                activity.runOnUiThread(new Runnable() {
                  public void run() {
                    if(owman.retries_left>0 && !owman.requesting) {
                      owman.retries_left--; 
                      owman.requesting = true; 
                      offerwall_SendVCRequest(); 
                    }
                  }
                });
              }
            }).start();
            
          }
        });
        
      }
      @Override
      public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
        
        // A success ends the chain, because only the two error callbacks schedule retries;
        // retries_left is left as it is.
        owman.requesting = false; 
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess"); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess virtualCurrencyResponse.getCurrencyId() = " + virtualCurrencyResponse.getCurrencyId()); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess virtualCurrencyResponse.getCurrencyName() = " + virtualCurrencyResponse.getCurrencyName()); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess virtualCurrencyResponse.getDeltaOfCoins() = " + virtualCurrencyResponse.getDeltaOfCoins()); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess virtualCurrencyResponse.getLatestTransactionId() = " + virtualCurrencyResponse.getLatestTransactionId()); 
        LogMessage(LOGTAG, "FyberService::offerwall_cb_virtualcurrency::onSuccess virtualCurrencyResponse.isDefault() = " + virtualCurrencyResponse.isDefault()); 
        
        // The (int) cast drops any fractional part of the SDK's delta, so 2.9 would reach the
        // listener as 2.
        listener_reward.onAdReward(virtualCurrencyResponse.getCurrencyId(), (int)virtualCurrencyResponse.getDeltaOfCoins());
        
      }
    };
    
    //Kick off VC requests: 
    offerwall_vc_manager.retries_left = 5; 
    offerwall_SendVCRequest(); 
    
  }
  private void offerwall_SendVCRequest() {
      
      // Uses whatever callback is on the manager field at send time, and always asks for the same
      // fixed currency id.
      VirtualCurrencyRequester vc_requester = VirtualCurrencyRequester.create(offerwall_vc_manager.cb_virtualcurrency).forCurrencyId("gold");
      vc_requester.request(activity); 
    
  }
  /**
   * Public entry to the reward polling; each call installs a new callback and resets the budget to
   * 5.
   */
  public void offerwall_CheckForReward(final OfferwallRewardListener listener_reward) {
    offerwall_BeginVCRequests(listener_reward); 
  }
  
  /**
   * Shared end of every playback, called only from onActivityResult. It calls each listener that
   * is set and clears it; because the Play methods refuse while an ad plays, normally only one
   * listener is set.
   */
  private void OnAdPlaybackFinish(boolean finished_successfully) {
    
    //TEST: 
    LogMessage(LOGTAG, "FyberService::OnAdPlaybackFinish"); 
    
    // Cleared before the listeners run, so a listener can prepare or play the next ad straight
    // away.
    ad_is_playing = false; 
    
    //Call the listener: 
    if(video_listener_playbackfinished_current != null) {
      
      video_listener_playbackfinished_current.onAdPlaybackFinished(true); 
      
      // The reward flag was set in onActivityResult just before this call: true only for a
      // CLOSE_FINISHED result.
      video_listener_playbackfinished_current.onAdReward(video_reward_paid); 
      
      // Cleared so a later finish of another ad type cannot call this listener again.
      video_listener_playbackfinished_current = null; 
    }
    if(interstitial_listener_playbackfinished_current != null) {
      
      interstitial_listener_playbackfinished_current.onAdPlaybackFinished(); 
      
      interstitial_listener_playbackfinished_current = null; 
    }
    if(offerwall_listener_lifetime_current != null) {
      
      // Only the offerwall listener receives the finished_successfully argument passed in from
      // onActivityResult.
      offerwall_listener_lifetime_current.onAdPlaybackFinished(finished_successfully); 
      offerwall_listener_lifetime_current = null; 
    }
    
  }
  
  /**
   * The host activity must forward its results here. Each request code is handled once and ends
   * with OnAdPlaybackFinish; unknown codes are ignored.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    // Results that arrive while no ad is playing are ignored before any request code is checked.
    if(!ad_is_playing) return; 
    
    //VIDEO:
    if(requestCode == ACTIVITYREQ_VIDEO_PLAYBACK_FINISHED) {
      if(resultCode == Activity.RESULT_OK)
      {
        // The SDK's result intent carries the engagement status under this key.
        String engagement_result = data.getStringExtra("ENGAGEMENT_STATUS"); 
        
        //TEST: 
        LogMessage(LOGTAG, "FyberService::onActivityResult::engagementResult = " + engagement_result);
        // Example: a status of CLOSE_FINISHED sets the reward flag true; any other status sets it
        // false.
        if(engagement_result.equals("CLOSE_FINISHED")) {
          video_reward_paid = true; 
        }
        else {
          video_reward_paid = false; 
        }

        //Ad is no longer ready now: 
        video_is_ready = false; 
        // A played video is used up, so ready is cleared and reported before the listeners run,
        // leaving PrepareAdVideo free to request the next one.
        activity.AdUpdateAdtypeReadystate(AD_TYPE.VIDEO.getNumeric(), false); 
        
        //Handle playback finished: 
        OnAdPlaybackFinish(true); 
        
      }
      else {
        // Any other result pays no reward but still ends the playback.
        video_reward_paid = false; 
        // On this branch video_is_ready stays true, so the same stored intent can be played again.
        OnAdPlaybackFinish(false); 
      }
    }
    
    //INTERSTITIAL:
    if(requestCode == ACTIVITYREQ_INTERSTITIAL_PLAYBACK_FINISHED) {
      if(resultCode == Activity.RESULT_OK)
      {
        //Ad is no longer ready now: 
        interstitial_is_ready = false; 
        activity.AdUpdateAdtypeReadystate(AD_TYPE.INTERSTITIAL.getNumeric(), false); 

        //Handle playback finished: 
        OnAdPlaybackFinish(true); 
        
      }
      else {
        // Without RESULT_OK the interstitial stays ready, and the stored intent can be launched
        // again.
        OnAdPlaybackFinish(false); 
      }
    }
    
    //OFFERWALL:
    if(requestCode == ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED) {
      //TEST: 
      LogMessage(LOGTAG, "FyberService ACTIVITYREQ_OFFERWALL_PLAYBACK_FINISHED"); 
      
      // The offerwall is marked not ready whatever the result code is. Video and interstitial are
      // only marked not ready on RESULT_OK.
      offerwall_is_ready = false; 
      // Reported before OnAdPlaybackFinish so the activity already sees the offerwall as not ready
      // when the listener runs.
      activity.AdUpdateAdtypeReadystate(AD_TYPE.OFFER_WALL.getNumeric(), false); 
      
      if(resultCode == Activity.RESULT_OK)
      {
        OnAdPlaybackFinish(true); 
      }
      else {
        OnAdPlaybackFinish(false); 
      }
      
    }
    
  }

  //---------------------------------------------------------------------
  //                 PRIVATE SUBROUTINES: 
  //---------------------------------------------------------------------
  private void LogMessage(String tag, String message) {
    // Guarded by DEBUG_MESSAGES; when it is false, no messages are logged at all.
    if(DEBUG_MESSAGES) {
      Log.d(tag, message);
    }
  }
  
  //---------------------------------------------------------------------
  //                 PRIVATE CLASSES: 
  //---------------------------------------------------------------------
  class OfferwallVCManager {
    /**
     * Set by offerwall_BeginVCRequests and read by offerwall_SendVCRequest for every request.
     */
    VirtualCurrencyCallback cb_virtualcurrency;
    /**
     * Retries still allowed; delayed retries check it and stop at zero, and DeInit sets it to
     * zero.
     */
    int retries_left = 0; 
    /**
     * True while a retry request is in flight; each currency callback clears it when a response
     * arrives.
     */
    boolean requesting = false; 
  }
  
  //---------------------------------------------------------------------
  //                 PUBLIC ENUMS: 
  //---------------------------------------------------------------------  
  public static enum AD_TYPE {
    /**
     * These numbers are the indexes sent to the activity in readiness reports: 0 video, 1
     * interstitial, 2 offerwall.
     */
    VIDEO(0), 
    INTERSTITIAL(1), 
    OFFER_WALL(2); 
    private final int numeric_value; 
    private AD_TYPE(int numeric_value) { this.numeric_value = numeric_value; }
    public int getNumeric() { return numeric_value; }
  }
  
  //---------------------------------------------------------------------
  //                 PUBLIC CLASSES: 
  //---------------------------------------------------------------------
  public static interface VideoPlaybackFinishedListener {
    /**
     * Called after ad_is_playing is set and before the ad activity is launched.
     */
    void onAdPlaybackStarted(); 
    void onAdPlaybackFinished(boolean success); 
    /**
     * Receives true only when the returned engagement status was CLOSE_FINISHED.
     */
    void onAdReward(boolean success); 
  }
  public static interface InterstitialPlaybackFinishedListener {
    void onAdPlaybackStarted(); 
    /**
     * Gets no result flag; it is called whether or not the result was RESULT_OK.
     */
    void onAdPlaybackFinished(); 
  }
  public static interface OfferwallLifetimeListener {
    void onAdPlaybackStarted(); 
    /**
     * True only when the offerwall activity returned RESULT_OK.
     */
    void onAdPlaybackFinished(boolean finished_successfully); 
  }
  public static interface OfferwallRewardListener {
    /**
     * Called once for each successful currency response in the polling chain, with the coin delta
     * cast to int.
     */
    void onAdReward(String currency_id, int delta_of_coins); 
  }

}
