/*
 * Reads the page in the navhost_fragment container and returns true, consuming the back key, only
 * when it is a BaseFragment with its close button hidden. An empty container or any other fragment
 * returns false, and the caller's back handling goes on.
 */
package com.pn.sdk.fragments.helper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pn.sdk.R;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.util.Logger;

public class PnBackHandler {

    /**
     * 当前页面隐藏了关闭按钮时，返回键不离开页面
     *
     * @return true 表示返回键已处理
     */
    public static boolean handleBackPressed(FragmentActivity activity) {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
        if (current instanceof BaseFragment && ((BaseFragment) current).isHiddenClose()) {
            Logger.debug("PnSDK PnBackHandler", "关闭按钮已隐藏，返回键不处理");
            return true;
        }
        return false;
    }
}
