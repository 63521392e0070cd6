/*
 * Runs the consent SDK flow before ads are requested and reports the end of that flow through
 * ConsentCallback. checkForConsent first calls isConsentRequired, which is true on a registered
 * test device or when the request location is in the EEA or unknown; if it is false, the callback
 * fires at once. When consent is required, it requests a consent info update for the publisher ids
 * and stores any known status. For an UNKNOWN status in the EEA or an unknown location it hands
 * over to requestConsent, which builds and loads a form, shows it once loaded, and completes the
 * check from the form's close or error callback. If the activity has been collected,
 * checkForConsent and requestConsent return without calling the callback.
 */
package com.privenex.appshut10.ad;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ConsentManager {


    private String TAG = getClass().getSimpleName();


    /**
     * Held weakly so the manager does not keep the activity alive; the activity is only needed to
     * build the consent form.
     */
    WeakReference<Activity> mActivityPtr;
    List<String> mPublisherIds ;

    /**
     * Application context, used for every ConsentInformation lookup so those calls do not depend
     * on the activity.
     */
    Context mContext;
    /**
     * Written by requestConsent and read by showForm when the load callback fires, so it is
     * assigned before load is called.
     */
    private ConsentForm form;

    /**
     * The publisher id list is kept as passed and converted to an array on each checkForConsent
     * call.
     */
    public ConsentManager(Activity activity, List<String> publisherIds) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mPublisherIds = publisherIds;

    }

    /**
     * Request consent from the user using the SDK consent dialog, it should be called only if the
     * user is from an EEA Country and has not previously consented or denied
     */
    private void requestConsent(ConsentCallback consentCallback) {

        LogHelper.log(TAG, "requestConsent");


        // The form builder needs a live activity; if it is gone the method returns without
        // building a form or completing the check.
        Activity activity = mActivityPtr.get();
        if(activity == null){
            return ;
        }

        // If the URL is malformed the exception is printed and a null url is passed to the
        // builder.
        URL url = null;
        try {
            url = new URL("http://legal.appmaker.example/privacy_policy_3.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers both personalized and non-personalized choices; each listener callback
        // other than onConsentFormOpened can complete the check.
        form = new ConsentForm.Builder(activity, url)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        LogHelper.log(TAG, "Requesting Consent: onConsentFormLoaded");

                        // showForm returns false only when no form exists, and then the check
                        // completes here; otherwise completion waits for the close or error
                        // callback.
                        if(!showForm()){
                            consentCallback.onConsentCheckCompleted();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        LogHelper.log(TAG, "Requesting Consent: onConsentFormOpened");

                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        LogHelper.log(TAG, "Requesting Consent: onConsentFormClosed");


                        // When the user prefers an ad-free option no status is written, but the
                        // check still completes below.
                        if (userPrefersAdFree) {

                            LogHelper.log(TAG, "Requesting Consent: User prefers AdFree");



                        } else {
                            LogHelper.log(TAG, "Requesting Consent: Requesting consent again");

                            // The closed status is written back to ConsentInformation, and an
                            // UNKNOWN result is stored as NON_PERSONALIZED.
                            switch (consentStatus) {

                                case NON_PERSONALIZED:
                                    ConsentInformation.getInstance(mContext)
                                            .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                    break;
                                case PERSONALIZED:
                                    ConsentInformation.getInstance(mContext)
                                            .setConsentStatus(ConsentStatus.PERSONALIZED);
                                    break;
                                case UNKNOWN:
                                    ConsentInformation.getInstance(mContext)
                                            .setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                            }
                        }
                        consentCallback.onConsentCheckCompleted();

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        LogHelper.log(TAG, "Requesting Consent: onConsentFormError. Error - "
                                + errorDescription);


                        // A form error leaves the stored status unchanged and still completes the
                        // check.
                        consentCallback.onConsentCheckCompleted();

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    /**
     * Returns true only after calling show on an existing form; false tells the load callback to
     * complete the check itself.
     */
    private boolean showForm(){
        if(form == null){
            LogHelper.log(TAG, "Consent form is null");

            return false;
        }else if ( form != null ){
            LogHelper.log(TAG, "Showing consent form");

            form.show();
            return true;
        }else{
            LogHelper.log(TAG, "Not Showing consent form");

        }

        return false;
    }

    public void checkForConsent(ConsentCallback consentCallback) {

        ConsentInformation consentInformation = null;
        Activity activity = mActivityPtr.get();
        if(activity == null){return ;}


        consentInformation = ConsentInformation.getInstance(mContext);
        // Outside the EEA with no test device, no update request is made and the check completes
        // immediately.
        if(!isConsentRequired()){
            consentCallback.onConsentCheckCompleted();
            return;
        }


            // The SDK update call takes an array, so the stored list is copied into one on each
            // check.
            String[] publisherIds = mPublisherIds.toArray(new String[0]);
            consentInformation.requestConsentInfoUpdate(publisherIds,
                    new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                            // Example: an update returning PERSONALIZED stores it and completes;
                            // UNKNOWN with a location in the EEA or unknown opens the form, while
                            // UNKNOWN elsewhere is stored as NON_PERSONALIZED and completes.
                            switch (consentStatus) {

                                case PERSONALIZED:
                                    LogHelper.log(TAG, "Showing Personalized ads");
                                    ConsentInformation.getInstance(mContext)
                                            .setConsentStatus(ConsentStatus.PERSONALIZED);

                                    consentCallback.onConsentCheckCompleted();
                                    break;
                                case NON_PERSONALIZED:
                                    LogHelper.log(TAG, "Showing Non-Personalized ads");
                                    ConsentInformation.getInstance(mContext)
                                            .setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                                    consentCallback.onConsentCheckCompleted();
                                    break;
                                case UNKNOWN:
                                    LogHelper.log(TAG, "Requesting Consent");
                                    if (ConsentInformation.getInstance(mContext)
                                            .isRequestLocationInEeaOrUnknown()) {
                                        requestConsent(consentCallback);
                                    } else {
                                        ConsentInformation.getInstance(mContext)
                                                .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                        consentCallback.onConsentCheckCompleted();
                                    }
                                    break;
                                default:
                                    consentCallback.onConsentCheckCompleted();

                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // A failed update completes the check without changing the stored
                            // status.
                            if(consentCallback!=null){
                                consentCallback.onConsentCheckCompleted();
                            }
                        }
                    });


    }

    /**
     * Registers the given id as a test device and forces EEA geography; because isConsentRequired
     * returns true for a test device, the form path can be exercised from any location. Call this
     * before checkForConsent.
     */
    public void enableTestForEEA(){
        ConsentInformation.getInstance(mContext).addTestDevice("2BBD5C1B2F71F4F8102F320BF089D6EB");
        ConsentInformation.getInstance(mContext).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    /**
     * Same test device registration, but forces a non-EEA geography.
     */
    public void enableTestForNotEEA(){
        ConsentInformation.getInstance(mContext).addTestDevice("2BBD5C1B2F71F4F8102F320BF089D6EB");
        ConsentInformation.getInstance(mContext).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
    }

    /**
     * A test device always counts as requiring consent, regardless of geography.
     */
    public boolean isConsentRequired(){
        if(ConsentInformation.getInstance(mContext).isTestDevice()){
            return true;
        }

        return ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown();
    }

    /**
     * Clears the consent state held by the SDK's ConsentInformation for this context.
     */
    public void reset(){
        ConsentInformation.getInstance(mContext).reset();
    }

    /**
     * Signals that the consent check has finished, whatever status was chosen.
     */
    public interface ConsentCallback{
        void onConsentCheckCompleted();
    }
}
