/*
 * Overlay that shows a donut progress indicator with the name of the app being handled, and
 * switches to an error layout naming a locking app when one is reported. setupView inflates the
 * layout and wires both close buttons to closeOverlay, which clears the running flag, shows the
 * stopping text and notifies the close listeners. updateProgress passes its work through postOnUi
 * rather than touching views directly. enableErrorMode and enableDefaultMode decide which of the
 * two layouts is visible.
 */
package com.privenex.appshut10.appstate;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.appshut10.R;
import com.privenex.appshut10.utils.UiUtil;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class AppStateProgressScreen extends UiTaskOverlay {
    public static String TAG= AppStateProgressScreen.class.getSimpleName();

    ImageView mErrorAppIcon;
    TextView mErrorAppName;
    View mErrorAppLayout;
    DonutProgress mProgressView;
    Button mCloseErrorView;
    TextView mAppName;
    View mMainLayout;
    View mErrorLayout;


    /**
     * Progress is a fraction from 0 to 1. The postfix is appended to the displayed app name after
     * a space.
     */
    public void updateProgress(final float progress, final String app,  final String apppostfix){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                onProgressUpdated(progress, app, apppostfix);
            }
        });
    }
    /**
     * Same as the three-argument form with an empty postfix, so the name is shown with a trailing
     * space.
     */
    public void updateProgress(final float progress, final String app){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                onProgressUpdated(progress, app, "");
            }
        });
    }


    public AppStateProgressScreen(Context context, Context systemUiContext) {
        super(context, systemUiContext);
    }

    @Override
    protected View setupView() {
        super.setupView();
        Context newCtx = UiUtil.getAppThemedContext(mContext);
        LayoutInflater inflater = LayoutInflater.from(newCtx);

        View view = inflater.inflate(R.layout.overlay_wait_screen, null, false);
        // A clickable root consumes touches on empty areas, so they do not pass through the
        // overlay.
        view.setClickable(true);
        mAppName = view.findViewById(R.id.app_name);
        mProgressView = view.findViewById(R.id.progress);
        Button closeButton = view.findViewById(R.id.close);
        TextView msg  = view.findViewById(R.id.msg);

        mMainLayout = view.findViewById(R.id.main_layout);
        mErrorLayout = view.findViewById(R.id.error_layout);
        mCloseErrorView = view.findViewById(R.id.error_close);
        mErrorAppIcon = view.findViewById(R.id.error_app_icon);
        mErrorAppName = view.findViewById(R.id.error_app_name);
        mErrorAppLayout = view.findViewById(R.id.error_app_layout);

        // A maximum of 100 matches onProgressUpdated, which scales the 0..1 fraction by 100.
        mProgressView.setMax(100);
        mProgressView.setProgress(0);
        mProgressView.setText(mContext.getResources().getString(R.string.msg_starting));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });

        mCloseErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });
        // The small-caps font feature needs API 21, so older versions keep the normal font.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            mAppName.setFontFeatureSettings("smcp");
        }

        return view;
    }
    /**
     * Example: progress 0.456 sets the donut to 45.6 and the text to "45%", because the int cast
     * truncates. The name line keeps its previous text when app is null or empty, or when the
     * label lookup returns an empty string.
     */
    protected void onProgressUpdated(float progress, String app, String apppostfix){

        mProgressView.setProgress(progress*100);
        mProgressView.setText((int)(progress*100)+"%");
        String appName = "";
        if(app != null && !app.isEmpty()){
            appName = getAppName(app);
            if(!appName.isEmpty()) {
                mAppName.setText(appName+" "+apppostfix);
            }
        }
    }

    @Override
    public void enableErrorMode(String lockApp){
        super.enableErrorMode(lockApp);
        mErrorAppName.setText(PackageHelper.getAppLabel(mContext, lockApp));
        mErrorAppIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, lockApp));
        // Tapping the locking app's row closes the overlay, the same as the close buttons.
        mErrorAppLayout.setClickable(true);
        mErrorAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });
        // Only one of the two layouts is visible at a time, and enableDefaultMode reverses this.
        mMainLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }
    @Override
    public void enableDefaultMode(){
       super.enableDefaultMode();
        mMainLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);

    }

    /**
     * Clears the running flag and switches the text to the stopping message before notifying
     * listeners, such as the action's handler that cancels the run.
     */
    void closeOverlay() {
        mRunning =false;
        mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
        notifyOnCloseClickedListeners();
    }

    /**
     * Returns null only for a null or empty name, and an empty string when the lookup throws.
     * onProgressUpdated calls it only with a non-empty name, so the null branch is not reached
     * from there.
     */
    private String getAppName(String packageName){
        try{
            if(packageName != null && !packageName.isEmpty()) {
                return PackageHelper.getAppLabel(mContext,packageName);
            }
            return null;
        }
        catch(Exception e){
            return "";
        }
    }
}
