package com.privenex.appshut10;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, from the launcher intent as Android does, and prints
 * what shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This uses the same launch path as AppLaunchTest, so the output matches what those tests
        // check.
        Activity activity = AppLaunchTest.launch();
        System.out.println("Started " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? ", which finished" : ", which shows:"));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only visible text views print. Groups are walked depth-first in child order.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
