// Example: the game's part only. A game activity starts the SDK and opens its sign-in screen; run under
// Robolectric by the README's start command, it prints the SDK's log and the screen and page that opened.
package com.pn.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric, so the activities and the WebView are shadows and nothing needs a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PnSdk.startWithAppID(this, "demo-appid", "demo-appkey", "gp", "en");
            PnSdk.signIn2(this);
        }
    }

    @Test
    public void run() {
        // Sends android.util.Log output to stdout, which is how the SDK's log shows up in the
        // run's output.
        ShadowLog.stream = System.out;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Runs tasks posted to the main looper during onCreate, such as the SDK starting its
        // sign-in screen.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the started Intent but does not launch it, so the next line builds
        // that screen from it.
        Intent signIn = shadowOf(game).getNextStartedActivity();
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, signIn).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The loaded page is the fragment in the navhost_fragment container.
        BaseFragment page = (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
        System.out.println("Screen opened: " + screen.getClass().getSimpleName());
        // The shadow WebView remembers the last URL passed to loadUrl.
        System.out.println("Page loaded:   " + shadowOf(page.getPnWebview()).getLastLoadedUrl());
    }
}
