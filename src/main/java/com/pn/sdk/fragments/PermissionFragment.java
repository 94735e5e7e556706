/*
 * Shows the permission page and closes it when the result is known. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives as long as the fragment. It closes the page
 * through the inherited bridge.
 */
package com.pn.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pn.sdk.util.Logger;

/**
 * 权限页面。不需要 UI（isNecessary 为 false）时直接申请等待授权的权限。
 * 结果确定（全部授予或有权限被拒绝）时 PnSdkApi 发出 requestPermissions 广播，页面随之关闭。
 */
public class PermissionFragment extends BaseFragment {

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("PnSDK PermissionFragment", "权限结果已确定，关闭权限页面");
            jsApiBridge.Method("{\"method\":\"close\"}");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(requireContext(), answerReceiver, new IntentFilter("requestPermissions"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Only on first creation, so a page restored from saved state does not request the
        // permissions again.
        if (savedInstanceState == null && getArguments() != null && !getArguments().getBoolean("isNecessary", false)) {
            Logger.debug("PnSDK PermissionFragment", "无需UI，直接申请权限");
            requestWaitingPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireContext().unregisterReceiver(answerReceiver);
    }
}
