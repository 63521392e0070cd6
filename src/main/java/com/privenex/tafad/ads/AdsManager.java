/*
 * Coordinates a set of ad providers, an ad server and an ad pool, and reports results to
 * listeners. setup starts a background HandlerThread and the server and sets mIsSetup, which gates
 * most methods and callbacks. loadAds clears earlier results and asks each registered provider to
 * load with its keyword. Each provider reports through the shared listener; once results exist for
 * as many provider keys as there are providers, the combined list goes straight to the pool or is
 * first validated with the server through Repo. Approved ads are added to AdsPool and sorted, and
 * listeners are notified on the background thread. release undoes setup and stops the thread.
 */
package com.privenex.tafad.ads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.server.SettingsRessource;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.tafad.settings.SettingsManager;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {

    public static String TAG = "AdsManager";
    public static int ERROR_PROVIDERS_LOADING_FAILED = 1;
    /**
     * Passed to Listener.onError when the server validation call fails.
     */
    public static int ERROR_ADS_VALIDATION_FAILED = 2;

    /**
     * Lifecycle values stored in mState through updateState.
     */
    static int STATE_IDLE = 0;
    static int STATE_READY = 1;
    static int STATE_LOADING_PROVIDERS = 2;
    static int STATE_LOADING_ADS = 3;
    static int STATE_VALIDATING_ADS = 4;

    private int mState;

    /**
     * Listeners are called from the background thread; addListener uses addUnique so the same
     * listener is not added twice.
     */
    protected WeakArrayList<Listener> mListeners;
    private boolean mIsSetup = false;

    /**
     * Both maps are keyed by provider key; onAdsLoaded compares their sizes to decide when every
     * provider has reported.
     */
    private Map<String, AdProvider> mAdProviders;
    private Map<String, List<AdResource>> mGroupedLoadedAds;

    /**
     * Flat list of all ads reported in the current load, cleared at the start of each loadAds.
     */
    private List<AdResource> mLoadedAds;

    /**
     * Static, so the handlers and thread are shared by every AdsManager instance; setting up
     * another instance replaces the running thread.
     */
    protected static Handler mUiHandler;

    protected static HandlerThread mBackgroundThread;
    protected static Handler mBackgroundHandler;

    protected WeakReference<AppCompatActivity> mActivityPtr;

    private Context mContext;
    private AdsPool mAdsPool;
    private AdServer mAdServer;
    private Repo mRepo;
    private SettingsManager mSettingsManager;
    /**
     * When true, loaded ads go to the pool without asking the server for approval.
     */
    private boolean mIgnoreValidation;


    public AdsManager(AppCompatActivity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();

        mListeners = new WeakArrayList<>();

        mAdProviders = new ConcurrentHashMap<>();
        mGroupedLoadedAds = new ConcurrentHashMap<>();

        mLoadedAds = new CopyOnWriteArrayList<>();

        mAdsPool = new AdsPool();
        mSettingsManager = new SettingsManager(mContext);
        mRepo = new Repo(mContext);

        mIsSetup = false;

        mIgnoreValidation = false;
        mState = STATE_IDLE;
    }

    private AppCompatActivity getActivity() {
        return mActivityPtr.get();
    }

    /**
     * Shared by all providers. Example: with two providers, the first report makes the grouped
     * size 1 of 2 and nothing more happens; the second makes it 2 of 2 and the combined list moves
     * on. A second report from the same provider replaces its grouped entry but appends its ads to
     * the flat list again.
     */
    AdProvider.AdProviderListener mAdProviderListener = new AdProvider.AdProviderListener() {
        @Override
        public void onAdsLoaded(AdProvider provider) {
            if (!mIsSetup) {
                return;
            }

            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "onAdsLoaded");
            }
            // get the loaded ads
            mLoadedAds.addAll(provider.getAds());

            mGroupedLoadedAds.put(provider.getKey(), provider.getAds());


            // check all providers are finished
            if (mGroupedLoadedAds.size() == mAdProviders.size()) {
                // A snapshot copy, so a later loadAds clearing mLoadedAds does not change the list
                // being validated.
                List<AdResource> ads = new CopyOnWriteArrayList<>(getLoadedAds());
                // if ads are completely loaded, check for approval from the backend
                // validate only if that is needed
                if(mIgnoreValidation){
                    onAdsApproved(ads);

                }else{
                    validateAds(ads);
                }

            }
        }
    };

    /**
     * Adds every ad to the pool, re-sorts, then notifies listeners and returns to READY; any
     * exception is only logged.
     */
    private void onAdsApproved(List<AdResource> ads){
        if (!mIsSetup) {
            return;
        }

        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "onAdsApproved  " + ads.size());
        }

        try {
            for (AdResource ad : ads) {
                mAdsPool.addAd(ad);
            }

            mAdsPool.sortAds();

            notifyAdsReady();
            updateState(STATE_READY);

        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    private void processSettings(SettingsRessource settings){
        // not used
    }
    /**
     * Any requested selection whose key has no matching approval is collected as not approved and
     * registered with the server. Example: requested keys A, B, C with approvals for A and C
     * registers only B. Approvals are stored in Repo first, so getApprovedAds sees them when the
     * approved subset is pushed to the pool.
     */
    private void processApprovals(List<AdResource> ads, List<AdSelectionResource> requestedApprovals, List<ApprovalResource> approvals){
        try {
            if (!mIsSetup) {
                return;
            }

            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "processApprovals " + approvals.size());
            }

            List<AdResource> approvedAds = new CopyOnWriteArrayList<>();
            List<AdResource> notApprovedAds = new CopyOnWriteArrayList<>();

            Map<String, AdResource> adDic = new ConcurrentHashMap<String,AdResource>();
            // Lets each not-approved selection key be mapped back to its ad.
            for(AdResource ad: ads){
                adDic.put(ad.getKey(), ad);
            }


            for(AdSelectionResource ad: requestedApprovals){
                boolean found = false;
                for(ApprovalResource approval: approvals){
                    if(approval.getKey().equals(ad.getKey())){
                        found = true;
                        break;
                    }
                }

                if(!found){
                    notApprovedAds.add(adDic.get(ad.getKey()));
                }
            }


            mRepo.updateApprovals(approvals);
            onAdsApproved(mRepo.getApprovedAds(ads));

            if(notApprovedAds.size() > 0){
                mAdServer.registerAds(notApprovedAds, null);
            }



        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    /**
     * Repo decides which ads still need server approval. If none do, the ads Repo already approves
     * go to the pool at once. If only some do, the already approved ones are published now and the
     * rest after the server replies, so onAdsApproved can run twice for one load.
     */
    private void validateAds(List<AdResource> ads){

        try {
            if (!mIsSetup) {
                return;
            }

            List<AdSelectionResource> requestedApprovals = mRepo.getSelectionForApproval(ads);

            if(requestedApprovals.size() == 0){
                onAdsApproved(mRepo.getApprovedAds(ads));
            }else{

                if(requestedApprovals.size() < ads.size()){
                    onAdsApproved(mRepo.getApprovedAds(ads));

                }

                mAdServer.validateAds(requestedApprovals, new AdServer.ServerCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean success, List<ApprovalResource> result) {
                        if (!mIsSetup) {
                            return;
                        }

                        if (success) {
                            processApprovals(ads, requestedApprovals, result);

                        }else {
                            // On failure, every requested key gets a substitute ApprovalResource
                            // with value 1, so processApprovals finds all keys present and
                            // registers none before the error is reported.
                            List<ApprovalResource> denyList = new CopyOnWriteArrayList<ApprovalResource>();
                            for(int i=0; i<requestedApprovals.size(); i++){
                                ApprovalResource appr = new ApprovalResource(requestedApprovals.get(i).getKey(), 1);
                                denyList.add(appr);
                            }
                            processApprovals(ads, requestedApprovals, denyList);
                            notifyError(ERROR_ADS_VALIDATION_FAILED);
                        }
                    }
                });


            }



        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * A provider with an existing key replaces the earlier entry; the provider is set up if needed
     * and can be added before setup, though its reports are ignored until then.
     */
    public void addAdProvider(AdProvider provider) {

        mAdProviders.put(provider.getKey(), provider);
        mAdsPool.addProvider(provider);
        if(!provider.isSetup()){
            provider.setup();
        }

        provider.addListener(mAdProviderListener);

    }

    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    /**
     * True when the pool's sorted list is non-empty.
     */
    public boolean areAdsAvailable() {
        return mAdsPool.getSortedAds().size() > 0;
    }

    public void enableCPMSort(){
        mAdsPool.enableCPMSort();
    }

    public void enableRandomSort(){
        mAdsPool.enableRandomSort();
    }

    /**
     * Linear scan of the pool's ads by key; returns null when no ad matches.
     */
    public AdResource findAd(String key) {
        for (AdResource ad : mAdsPool.getAds()) {
            if (ad.getKey().equals(key)) {
                return ad;
            }
        }

        return null;
    }

    public List<AdResource> getApprovedAds() {
        return mAdsPool.getSortedAds();
    }

    public Handler getHandler(){
        return mBackgroundHandler;
    }

    public List<AdResource> getLoadedAds() {
        return mLoadedAds;
    }

    /**
     * Returns the provider's list from the latest load, or a new empty list for an unknown key.
     */
    public List<AdResource> getLoadedAds(String providerKey) {
        if (mGroupedLoadedAds.containsKey(providerKey)) {
            return mGroupedLoadedAds.get(providerKey);

        }
        return new CopyOnWriteArrayList<>();
    }

    public AdResource getNextAd() {
        return mAdsPool.getNextAd();
    }

    public List<AdResource> getNextAds(int count) {

        return mAdsPool.getNextAds(count);
    }

    public AdProvider getProvider(String key) {
        return mAdProviders.get(key);
    }

    /**
     * A copy of the current providers, so callers can iterate while providers are added or
     * removed.
     */
    public List<AdProvider> getProviders() {
        return new CopyOnWriteArrayList<>(mAdProviders.values());
    }

    public int getProvidersCount() {
        return mAdProviders.size();
    }

    public AdServer getServer(){
        return mAdServer;
    }

    /**
     * Ignored before setup. With no providers the manager reports ready at once and still clears
     * the earlier results; a provider with no keyword entry gets null, and a null map throws
     * inside the loop, which the catch logs.
     */
    public void loadAds(Map<String, String> providersKeywords) {

        try {
            if (!mIsSetup) {
                return;
            }

            updateState(STATE_LOADING_ADS);
            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "loadAds ");
            }
            if (mAdProviders.size() == 0) {
                updateState(STATE_READY);
                notifyAdsReady();
            }




            // Clearing the grouped map resets the completion count, so onAdsLoaded waits for every
            // provider again.
            mGroupedLoadedAds.clear();
            mLoadedAds.clear();


            for (AdProvider provider : mAdProviders.values()) {
                if (Gtaf.isDebug()) {
                    LogHelper.log(TAG, "loadAds from provider " + provider.getKey());
                }

                provider.loadAds(providersKeywords.get(provider.getKey()));

            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    /**
     * Makes no server call: listeners receive a null provider list and the state returns to READY.
     */
    public void loadProviders() {
        try {
            if (!mIsSetup) {
                return;
            }

            updateState(STATE_LOADING_PROVIDERS);

            notifyOnEnabledProvidersReceived(null);
            updateState(STATE_READY);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * mIsSetup is checked again inside the runnable because release may run between posting and
     * execution; listeners get the pool's sorted list as it is when the runnable runs.
     */
    protected void notifyAdsReady() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "notifyAdsReady");
        }

        if (!mIsSetup) {
            return;
        }

        if (mBackgroundHandler != null){
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup) {
                        return;
                    }

                    for (Listener listener : mListeners) {
                        listener.onAdsReady(mAdsPool.getSortedAds());
                    }
                }
            });
        }
    }

    /**
     * The state returns to READY right away, while listeners are told on the background thread.
     */
    protected void notifyError(final int errId) {
        if (!mIsSetup) {
            return;
        }

        if (mBackgroundHandler != null){
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup) {
                        return;
                    }

                    for (Listener listener : mListeners) {
                        listener.onError(errId);
                    }
                }
            });
        }
        updateState(STATE_READY);
    }

    protected void notifyOnEnabledProvidersReceived(final List<AdProviderResource> result) {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "notifyOnEnabledProvidersReceived");
        }

        if (!mIsSetup) {
            return;
        }

        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup) {
                        return;
                    }

                    for (Listener listener : mListeners) {
                        listener.onEnabledProvidersReceived(result);
                    }
                }
            });
        }
    }

    /**
     * The runnable is dropped when the manager is not set up or no background handler exists.
     */
    public void post(Runnable r){
        if (!mIsSetup) { return;}

        if(mBackgroundHandler != null){
            mBackgroundHandler.post(r);
        }

    }

    /**
     * mIsSetup is cleared first so pending runnables and late provider callbacks exit early; then
     * providers and the server are released, the collections and pool are reset, the thread is
     * stopped and listeners are removed. A second call does nothing.
     */
    public void release() {
        if (!mIsSetup) {
            return;
        }
        mIsSetup = false;

        updateState(STATE_IDLE);

        try {
            for (AdProvider provider : mAdProviders.values()) {
                provider.release();
            }

            if(mAdServer !=null){
                mAdServer.release();
            }

            mAdServer = null;

            mAdProviders.clear();
            mAdsPool.reset();

            mGroupedLoadedAds.clear();
            mLoadedAds.clear();

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        stopBackgroundThread();

        mListeners.clear();
    }

    /**
     * After removal the completion check in onAdsLoaded counts one fewer provider.
     */
    public void removeAdProvider(AdProvider provider) {
        provider.removeListener(mAdProviderListener);
        mAdProviders.remove(provider.getKey());

    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }



    /**
     * Ignored before setup.
     */
    public void setAdsCacheTimeout(long timeout) {
        if (!mIsSetup) {return;}
        mSettingsManager.setAdsCacheTimeout(timeout);
    }

    public void setIgnoreValidation(boolean ignoreValidation){
        mIgnoreValidation = ignoreValidation;
    }

    public void setSettingsCacheTimeout(long timeout) {
        if (!mIsSetup) {return;}
        mSettingsManager.setSettingsCacheTime(timeout);
    }

    /**
     * The background thread and UI handler are created before the server is set up; if server
     * setup throws, the exception is logged and mIsSetup stays false, so a later call retries and
     * restarts the thread.
     */
    public void setup(AdServer adServer) {
        if (mIsSetup) { return;}

        startBackgroundThread();

        mUiHandler = new Handler(Looper.getMainLooper());

        try {
            mAdServer = adServer;

            mAdServer.setup();

            mState = STATE_READY;

            mIsSetup = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Any existing thread is stopped first, so at most one background thread exists across
     * instances.
     */
    private void startBackgroundThread() {
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }

        mBackgroundThread = new HandlerThread("Module Thread");

        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {

            // quitSafely lets messages already due finish before the looper stops; older APIs fall
            // back to quit, which discards pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }


            try {
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    private void updateState(int state){
        mState = state;
    }


    public interface Listener {
        void onAdsReady(List<AdResource> ads);

        void onError(int errId);

        void onEnabledProvidersReceived(List<AdProviderResource> providerResources);
    }

}
