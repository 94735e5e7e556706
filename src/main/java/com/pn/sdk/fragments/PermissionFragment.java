package com.pn.sdk.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pn.sdk.util.Logger;

/**
 * 权限页面。不需要 UI（isNecessary 为 false）时直接申请等待授权的权限。
 */
public class PermissionFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getArguments() != null && !getArguments().getBoolean("isNecessary", false)) {
            Logger.debug("PnSDK PermissionFragment", "无需UI，直接申请权限");
            requestWaitingPermissions();
        }
    }
}
