/*
 * Full-screen activity shown while the app state is prepared on MIUI. On each resume it does one
 * of three things. On a device that is not MIUI it finishes. While the background-activity
 * permission is missing it shows the permission dialog. Once the permission is granted and no
 * update is pending, it opens MainActivity and finishes. When an update is still pending it only
 * logs and stays on screen.
 */
package com.privenex.appshut10.appstate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.privenex.appshut10.App;
import com.privenex.appshut10.AppStateUtil;
import com.privenex.appshut10.MainActivity;
import com.privenex.appshut10.R;
import com.privenex.appshut10.utils.UiUtil;
import com.privenex.taflib.helpers.ActivityHelper;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.XiaomiHelper;

public class LoadingAppStateActivity extends AppCompatActivity {
    public static String TAG = LoadingAppStateActivity.class.getSimpleName();

    AppCompatDialog mRequestBackgroundActivityPermissionDialog;
    private Context mContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language chosen in the app settings, so resources loaded
        // here use that locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;

        LogHelper.log(TAG,"onCreate");
        UiUtil.applyTheme(this);
        // requestWindowFeature must be called before any content is added, so the theme, no-title
        // and fullscreen settings come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstate_loading);

        // The dialog is built once and reused rather than rebuilt on every resume, and onDestroy
        // dismisses it.
        mRequestBackgroundActivityPermissionDialog = AppStateUtil.createBackgroundActivityPermissionDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These checks run on every resume, including the return from the permission manager that
        // the dialog opens. Granting the permission there therefore moves the flow forward with no
        // further input.
        if(!AppStateUtil.isAppStateEnabled()){
            finish();
            return;
        }

        if(!XiaomiHelper.isBackgroundActivityPermissionGranted(mContext)){
            // Prevents a second show call when the activity resumes while the dialog is already
            // up.
            if(!mRequestBackgroundActivityPermissionDialog.isShowing()){
                mRequestBackgroundActivityPermissionDialog.show();
            }
        }
        else{
            // With an update pending the activity simply stays open; nothing here clears the flag
            // or starts any loading.
            if (AppStateSettings.i().getStateNeedsUpdate()) {
                LogHelper.log(TAG,"App state needs update");
            }
            else {
                startActivity(new Intent(this,MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG,"onDestroy");
        // Dismissing here keeps the dialog from outliving the activity's window.
        ActivityHelper.dismissDialog(mRequestBackgroundActivityPermissionDialog);

    }


}
