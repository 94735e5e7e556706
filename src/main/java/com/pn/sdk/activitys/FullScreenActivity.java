package com.pn.sdk.activitys;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that drops the status bar as soon as it is created, before subclasses set content.
 */
public class FullScreenActivity extends AppCompatActivity {
    public void hideStatusBar() {
        // The window flags are set only on API 19 and newer; older devices keep the default
        // window.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(1024, 1024);
            getWindow().addFlags(67108864);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideStatusBar();
    }
}
