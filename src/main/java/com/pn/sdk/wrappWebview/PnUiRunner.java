/*
 * Queues runnables on one static main-looper Handler.
 */
package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行任务。JS 回调运行在 WebView 的线程上，界面操作都经这里切回主线程。
 */
public class PnUiRunner {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUi(Runnable runnable) {
        // post always queues, even when called on the main thread, so the task runs after the
        // current work instead of inline.
        mainHandler.post(runnable);
    }
}
