/*
 * Runs one force-stop pass over a list of packages through an accessibility-driven UiTaskManager,
 * optionally behind the progress overlay. execute creates the Handler and calls start, which
 * registers the overlay listeners and then either shows the overlay, so tasks begin in onShown, or
 * starts the tasks directly. startTasks queues a ForceStopTask for each app plus one for the
 * settings package. As each task finishes, the overlay progress is updated and the package is
 * recorded. When all tasks end, packages that are still running are collected and completeAction
 * schedules the wrap-up that calls stop; cancel and the overlay's close button end the run early.
 */
package com.privenex.appshut10.appstate;

import android.content.Context;
import android.os.Handler;

import com.privenex.appshut10.App;
import com.privenex.appshut10.logic.AppAccessibilityService;
import com.privenex.appshut10.logic.AppService;
import com.privenex.appshut10.logic.SystemUtil;
import com.privenex.appshut10.logic.actions.ActionManager;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskManager;
import com.privenex.uitasks.UiTaskOverlay;
import com.privenex.uitasks.forcestop.ForceStopTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReadAppStateAction  {
    public static String TAG = ReadAppStateAction.class.getSimpleName();
    /**
     * Resolved once when the class loads, so App.getContext must already return a context at that
     * point.
     */
    static String  SETTINGS_PACKAGE = PackageHelper.getSettingPkgName(App.getContext());

    protected Context mContext;
    /**
     * Set only after onExecute succeeds and cleared only in stop. Every posted callback checks it
     * before acting.
     */
    protected volatile boolean mRunning;
    protected int mTimeout;
    /**
     * stop sets this to null, and completeAction uses it only while isRunning is true.
     */
    protected ActionManager mActionManager;
    protected volatile boolean mDimScreen;


    AppStateProgressScreen mOverlayWaitScreen;
    volatile boolean mCancelled;
    Handler mHandler;

    /**
     * The packages that startTasks processes. loadAppList replaces this list with either the
     * selected list or the result of loadApps.
     */
    List<String> mApps;
    List<String> mSelectedApps;
    List<String> mPersistentApps;
    UiTaskManager mUiTaskManager;
    /**
     * Holds the package of every finished task, whether it succeeded or not, except the settings
     * package. It is checked later to fill mPersistentApps.
     */
    List<String> mClosedApps;



    volatile boolean mTasksStarted =false;
    volatile boolean mStopping =false;
    volatile boolean mShowResult =false;

    public boolean isCancelled(){
        return mCancelled;
    }

    public synchronized boolean isRunning(){

        LogHelper.log(TAG,"isRunning "+ mRunning);
        return mRunning;
    }

    public synchronized boolean isStopping(){
        return mStopping;
    }

    public ReadAppStateAction(Context ctx, Context systemUiContext, ActionManager killAction, List<String> apps){
        mContext = ctx;
        mRunning = false;
        mActionManager = killAction;
        mDimScreen = false;
        mCancelled = false;
        mApps = new CopyOnWriteArrayList<>();
        mClosedApps = new CopyOnWriteArrayList<>();
        mOverlayWaitScreen = new AppStateProgressScreen(ctx, systemUiContext);
        mPersistentApps = new CopyOnWriteArrayList<>();
        // One hour in milliseconds (60*60*1000 = 3,600,000), used as the default wait of
        // waitForCompletion().
        mTimeout = 60*60*1000;
        mSelectedApps = new CopyOnWriteArrayList<>();
        // Copied into a separate list, so later changes to the caller's list do not affect this
        // run. A null list means nothing is selected.
        if(apps !=null)
            mSelectedApps.addAll(apps);
        mTasksStarted =false;


    }

    public void waitForCompletion() {
        waitForCompletion(mTimeout);
    }
    /**
     * Waits on this object's monitor. stop, which is also synchronized, calls notify, so a waiter
     * returns when the run ends or after timeout ms. It returns at once if the action is not
     * running. A timeout of 0 makes Object.wait block with no time limit until notify.
     */
    public synchronized void waitForCompletion(int timeout) {
        LogHelper.log(TAG, "waitForCompletion start "+ mRunning +" "+timeout);
        if(!mRunning)
            return;
        long start = System.currentTimeMillis();
        try{
            wait(timeout);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        long duration = end - start;

        LogHelper.log(TAG, "waitForCompletion end "+ duration+" ms");
    }
    /**
     * Not synchronized. The flags take effect immediately, so running callbacks see the cancel,
     * and tasks and the overlay are stopped right away. stop itself is posted to the Handler, so
     * execute must have run first because that is where mHandler is created.
     */
    public void cancel(){
        mCancelled = true;
        mStopping = true;
        LogHelper.log(TAG, "cancel");

        if(mTasksStarted) {
            stopTasks();
        }
        if(mOverlayWaitScreen.isShown()){
            mOverlayWaitScreen.hideOnUI();
        }
        // Stop the action
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isRunning()) {
                    stop();
                }
            }
        });
    }
    /**
     * The mRunning check makes repeated calls do nothing, so the teardown runs at most once per
     * run. The order is onStopped, then dropping queued Handler work, then waking any
     * waitForCompletion caller.
     */
    public synchronized void stop(){
        LogHelper.log(TAG, "stop start "+ mRunning);
        if (!mRunning) return;
        mRunning = false;
        onStopped();

        // Drops any queued wrap-up or delayed hide, so nothing posted earlier runs after the
        // action has stopped.
        mHandler.removeCallbacksAndMessages(null);

        notify();
        mActionManager = null;

        LogHelper.log(TAG, "stop end");
    }
    public synchronized boolean execute(boolean showResult){
       return  execute(false, showResult);
    }
    /**
     * If the action is already running, this does nothing and still returns true. new Handler()
     * binds to the calling thread's Looper, and every later post, including stop from cancel, runs
     * on that thread. On a thread with no Looper the constructor throws, which is caught here and
     * returns false.
     */
    public synchronized boolean execute(boolean dimScreen, boolean showResult){
        LogHelper.log(TAG, "execute "+ mRunning);
        if (mRunning) return true;
        mDimScreen = dimScreen;
        mShowResult = showResult;

        try{
            mHandler = new Handler();
            if(onExecute()){
                mRunning = true;
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception e){
            LogHelper.logx(e);
        }
        return  false;
    }


    /*
   Called when the action is completed normally
    */
    protected void onActionCompleted(){
        LogHelper.log(TAG, "onActionCompleted");
        stop();
    }
    public AppStateProgressScreen getWaitScreen(){
        return mOverlayWaitScreen;
    }
    /**
     * An empty selection falls back to loadApps. Otherwise the selected list itself is used, not a
     * copy.
     */
    public void loadAppList(Context context){
        if(mSelectedApps.isEmpty()){
            mApps = loadApps(context);
        }
        else{
            mApps = mSelectedApps;
        }
    }
     /**
      * Always returns a new empty list, so when no apps are selected the run queues only the
      * settings package task.
      */
     public static List<String> loadApps(Context context){

        List<String> appsList = new ArrayList<String>();

        return appsList;
    }

    protected boolean onExecute(){
        return start();
    }
    /**
     * Tasks are stopped before UI tasking is disabled and the manager is released. The manager
     * field is then set to null, so the next start must create a new one.
     */
    protected void onStopped(){
        LogHelper.log(TAG, "onStopped");
        if(mTasksStarted) {
            stopTasks();
        }
        if(mOverlayWaitScreen.isShown()) {
            mOverlayWaitScreen.hide();
        }
        AppService.disableUiTasking();
        mUiTaskManager.release();
        mUiTaskManager=null;
        if(mOverlayWaitScreen.isShown()&&mOverlayWaitScreen.isErrorLayout()) {
            LogHelper.log(TAG, "isErrorLayout launching applock  ");
            IntentHelper.launchApp(mContext, mOverlayWaitScreen.getAppLockPackage());
        }

    }


    /**
     * Any exception, for example while creating the UiTaskManager, is logged and returned as
     * false, which leaves mRunning unset.
     */
    private boolean start(){

        LogHelper.log(TAG, "start ");


        try {
            mUiTaskManager = new UiTaskManager(AppAccessibilityService.i());
            // Listeners from an earlier run are removed first, so each overlay event reaches only
            // this run's listener.
            mOverlayWaitScreen.removeAllListeners();
            if(mOverlayWaitScreen.isShown()) {
                mOverlayWaitScreen.hide();
            }
            loadAppList(mContext);
            mOverlayWaitScreen.addListener(new UiTaskOverlay.Listener() {
                @Override
                public void onShowFailed() {
                    LogHelper.log(TAG, "onShowFailed ");

                    // If the overlay cannot be shown, the run ends without starting any task.
                    if(isRunning()){
                        onActionCompleted();
                        return;
                    }
                }

                @Override
                public void onPreShow() {
                    LogHelper.log(TAG, "onPreShow ");
                }

                @Override
                public void onShown() {
                    LogHelper.log(TAG, "onShown ");

                    // Tasks start only once the overlay is on screen, so it is already in place
                    // when the accessibility tasks begin.
                    if(isRunning()){
                        startTasks();
                    }
                }

                @Override
                public void onPreHide() {
                    LogHelper.log(TAG, "onPreHide ");
                    // Hiding the overlay while the action is running ends the run through
                    // onActionCompleted.
                    if(isRunning()){
                        onActionCompleted();
                    }
                }

                @Override
                public void onHidden() {

                }

                @Override
                public void onCloseClicked() {
                    LogHelper.log(TAG, "onCloseClicked ");
                    // The overlay's close button cancels the whole run.
                    cancel();
                }
            });

            // When the progress window is turned off in settings, no overlay is shown and tasks
            // start at once.
            if(App.settings().getShowProgressWindow()) {
                if (mDimScreen)
                    mOverlayWaitScreen.dim();
                else
                    mOverlayWaitScreen.undim();

                mOverlayWaitScreen.show();
            }
            else{
                startTasks();
            }
            return true;

        }catch(Exception e){
            LogHelper.logx(e);
        }

        return false;

    }

    /**
     * Posts the wrap-up to the Handler, so it runs on the thread that called execute. Example:
     * with mShowResult true, the result is shown and the overlay stays 1000 ms before it is
     * hidden, otherwise 500 ms. If the overlay is not shown, onActionCompleted runs at once.
     */
    void completeAction() {

        LogHelper.log(TAG, "completeAction ");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isRunning()) {
                    // Set before the tasks are stopped, so isStopping reports true for the whole
                    // wrap-up.
                    mStopping = true;
                    try {
                        if(mTasksStarted) {
                            stopTasks();
                        }
                        System.gc();
                        int delay = 500;
                        if(mShowResult) {
                            mActionManager.showResult();
                            delay = 1000;
                        }

                        if(!mOverlayWaitScreen.isShown()){
                            onActionCompleted();
                        }
                        else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isRunning() && mOverlayWaitScreen.isShown()) {
                                        mOverlayWaitScreen.hide();
                                    }
                                    // Runs even if the overlay was already hidden. stop ignores
                                    // the call if the run has ended in the meantime.
                                    onActionCompleted();
                                }
                            }, delay);
                        }

                    } catch (Exception e) {
                        LogHelper.logx(e);
                        // Any failure during the wrap-up still ends the run.
                        onActionCompleted();
                    }
                }
            }
        });
    }


    /**
     * Also removes the overlay listeners, so closing or hiding the overlay afterwards no longer
     * calls cancel or onActionCompleted.
     */
    void stopTasks(){
        LogHelper.log(TAG,"stopTasks ");
        mUiTaskManager.stop();
        mTasksStarted = false;
        mOverlayWaitScreen.removeAllListeners();

    }

    void startTasks(){

        LogHelper.log(TAG,"startTasks ");

        // Set before the manager runs, so cancel and onStopped know to stop it.
        mTasksStarted =true;

        // Hands the manager to the service, and onStopped turns this off again.
        AppService.enableUiTasking(mUiTaskManager);

        List<UiTask> tasks = new ArrayList<>();
        for (final String app : mApps) {
            if(Gtaf.isDebug())LogHelper.log(TAG, "mApps app "+app);
            ForceStopTask task = new ForceStopTask(app);
            task.setEnableWindowContentEventInConfirmStage(true);
            tasks.add(task);
        }
        // The settings package task is always queued last, after every listed app.
        tasks.add(new ForceStopTask(SETTINGS_PACKAGE).setEnableWindowContentEventInConfirmStage(true));
        // A failing app does not stop the chain, so the remaining apps are still processed.
        mUiTaskManager.setContinueTaskChainOnError(true);
        mUiTaskManager.addIgnoredApp(mContext.getPackageName());

        mUiTaskManager.execute(tasks, new UiTaskManager.TaskListener() {
                    @Override
                    public void onTaskStarted(UiTask task, float progress) {
                    }

                    @Override
                    public void onTaskCompleted(UiTask task, float progress, boolean hasSucceeded) {

                        // A success after an app-lock error switches the overlay back to the
                        // progress layout.
                        if(hasSucceeded){
                            if(mOverlayWaitScreen.isShown()) {
                                mOverlayWaitScreen.enableDefaultModeOnUi();
                            }
                        }
                        String app = task.getId();

                        // The settings task is neither recorded nor named on the overlay. Passing
                        // null to updateProgress keeps the previous name while the percentage
                        // still moves.
                        if(SETTINGS_PACKAGE.equalsIgnoreCase(app)) {
                            app = null;
                        }
                        else{
                            mClosedApps.add(app);
                        }
                        if(mOverlayWaitScreen.isShown()) {
                            mOverlayWaitScreen.updateProgress(progress, app);
                        }
                    }

                    @Override
                    public void onTasksCompleted(boolean hasSucceeded, List<UiTask> tasks) {
                        if(Gtaf.isDebug())LogHelper.log(TAG, "onTasksCompleted "+hasSucceeded);

                            mStopping = true;

                            PackageHelper.getActiveAdminApps(mContext);

                            // Packages that SystemUtil still does not report as stopped after
                            // their task are collected as persistent.
                            for(String app : mClosedApps) {
                                if(!SystemUtil.isAppStopped(app)) {
                                    mPersistentApps.add(app);
                                }
                            }

                        // completeAction posts again itself, so the wrap-up runs two Handler turns
                        // later, on the thread that called execute.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                completeAction();
                            }
                        });

                    }
                    @Override
                    public void onAppLockDetected(String app){
                        LogHelper.log(TAG, "onAppLockDetected "+app);

                        // Shows the error layout naming the locking app, and a later successful
                        // task switches back to the default layout.
                        if(mOverlayWaitScreen.isShown()) {
                            mOverlayWaitScreen.enableErrorModeOnUi(app);
                        }
                    }

                }
        );
    }

}
