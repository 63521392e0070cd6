package com.privenex.appshut10;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.appshut10.appstate.LoadingAppStateActivity;
import com.privenex.appshut10.utils.UiUtil;
import com.privenex.taflib.helpers.LocaleContextWrapper;

/**
 * The main screen. While the app state needs loading it hands over to the gate, which opens this
 * screen again once it is done.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so every resource this screen loads, its layout included,
        // uses the stored language.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);

        // The gate opens a fresh main screen once loading is done, so this instance finishes.
        if (AppStateUtil.appStateNeedsLoading()) {
            startActivity(new Intent(this, LoadingAppStateActivity.class));
            // The return keeps setContentView from running on a screen that is already finishing.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
