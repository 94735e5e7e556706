/*
 * Reads or writes the primary clipboard as plain text. On Android Q and later with a non-null
 * activity, access is posted to the activity's decor view and runs later on the UI thread.
 * Otherwise the application context's ClipboardManager is used at once. A shared rule picks the
 * mode: empty text means read and non-empty text means write. Because of this, an empty string is
 * never written. A read returns only the first clip item's text, and "" whenever there is none.
 * requestClipboard pairs a posted runnable with a per-activity lifecycle callback, and each one
 * refers to the other.
 */
package com.pn.sdk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.d.PnApplication;

public class ClipboardUtil {
    public interface ClipboardCallback {
        void onResult(String text);
    }

    public static void getClipboardText(final Activity activity, ClipboardCallback clipCallback) {
        // On Q and later the callback fires asynchronously after this method returns. Below Q, or
        // with a null activity, it fires before the method returns, so clipCallback must be
        // non-null on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != null) {
            Logger.debug("PnSDK ClipboardUtil", "getClipboardText  >=Build.VERSION_CODES.Q");
            requestClipboard(activity, clipCallback, "");
        } else {
            Logger.debug("PnSDK ClipboardUtil", "getClipboardText  <Build.VERSION_CODES.Q");
            clipCallback.onResult(readOrWriteClipboard(""));
        }

    }

    /**
     * Empty text selects read mode; non-empty text is written and "" is returned. It uses
     * PnApplication.application, which must already be set.
     */
    private static String readOrWriteClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) PnApplication.application.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return "";
        } else {
            if (TextUtils.isEmpty(text)) {
                if (!cm.hasPrimaryClip()) {
                    return "";
                }

                ClipData data = cm.getPrimaryClip();
                // Only item 0 is used. Its text can be empty or null, for example for a URI-only
                // clip, and then "" is returned.
                if (data != null && data.getItemCount() >= 1) {
                    ClipData.Item item = data.getItemAt(0);
                    if (item == null) {
                        return "";
                    }

                    CharSequence addedText = item.getText();
                    if (TextUtils.isEmpty(addedText)) {
                        return "";
                    }

                    return addedText.toString();
                }

                return "";
            }

            // "pnsdk data" is the clip's label. The new clip replaces the current primary clip.
            ClipData clipData = ClipData.newPlainText("pnsdk data", text);
            cm.setPrimaryClip(clipData);
        }
        return "";
    }

    /**
     * View.post runs the access on the UI thread and holds it until the decor view is attached.
     * The callback removes a still-pending runnable on destroy, so it does not run after the
     * activity is gone. The runnable unregisters the callback when it runs.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static void requestClipboard(@NonNull final Activity activity, ClipboardCallback clipCallback, final String text) {
        // A one-element array lets the runnable, which is built first, refer to the lifecycle
        // callback that is created afterwards.
        final Application.ActivityLifecycleCallbacks[] lifecycleCallbacks = new Application.ActivityLifecycleCallbacks[1];
        final Runnable runnable = new Runnable() {
            public void run() {
                // Unregisters first, so the lifecycle callback is removed whichever branch below
                // returns.
                activity.unregisterActivityLifecycleCallbacks(lifecycleCallbacks[0]);
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null) {
                    if (clipCallback != null) {
                        clipCallback.onResult("");
                    }

                    return;
                }

                if (TextUtils.isEmpty(text)) {
                    // setClipboardText("") on Q and later reaches this point with a null callback
                    // and does nothing.
                    if (clipCallback == null) {
                        return;
                    }

                    if (!cm.hasPrimaryClip()) {
                        clipCallback.onResult("");
                        return;
                    }

                    ClipData data = cm.getPrimaryClip();
                    if (data != null && data.getItemCount() >= 1) {
                        ClipData.Item item = data.getItemAt(0);
                        if (item == null) {
                            clipCallback.onResult("");
                            return;
                        }

                        CharSequence addedText = item.getText();
                        if (TextUtils.isEmpty(addedText)) {
                            clipCallback.onResult("");
                        } else {
                            clipCallback.onResult(addedText.toString());
                        }
                        return;
                    }

                    clipCallback.onResult("");
                } else {
                    ClipData clipData = ClipData.newPlainText("pnsdk data", text);
                    cm.setPrimaryClip(clipData);
                }
            }
        };
        // Registered through Activity.registerActivityLifecycleCallbacks (Q and later), so it
        // hears only this activity's events. Only onActivityDestroyed acts.
        lifecycleCallbacks[0] = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            public void onActivityStarted(@NonNull Activity activity) {
            }

            public void onActivityResumed(@NonNull Activity activity) {
            }

            public void onActivityPaused(@NonNull Activity activity) {
            }

            public void onActivityStopped(@NonNull Activity activity) {
            }

            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            public void onActivityDestroyed(@NonNull Activity activity) {
                activity.getWindow().getDecorView().removeCallbacks(runnable);
            }
        };
        activity.registerActivityLifecycleCallbacks(lifecycleCallbacks[0]);
        // Registration happens before post, so a destroy that lands before the runnable runs can
        // still remove it.
        activity.getWindow().getDecorView().post(runnable);
    }

    /**
     * Writes asynchronously on Q and later when an activity is given; otherwise it writes at once
     * through the application context.
     */
    public static void setClipboardText(Activity activity, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != null) {
            Logger.debug("PnSDK ClipboardUtil", "setClipboardText  >=Build.VERSION_CODES.Q");
            requestClipboard(activity, null, text);
        } else {
            Logger.debug("PnSDK ClipboardUtil", "setClipboardText  <Build.VERSION_CODES.Q");
            readOrWriteClipboard(text);
        }

    }
}
