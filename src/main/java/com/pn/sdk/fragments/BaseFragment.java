/*
 * Hosts one SDK web page. onCreateView builds a PnWebView, gives it the page data from the
 * arguments, attaches a JsApiBridge under the name PnSDKNative and loads the url. A close or
 * permission action that arrives while the page is not resumed is stored as a flag and replayed in
 * onResume. hiddenClose decides whether the activity's closeButton is shown, and PnBackHandler
 * also reads it for the back key. Navigation goes through a lazily built FragmentNavigator over
 * this page's container and the parent FragmentManager.
 */
package com.pn.sdk.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.Logger;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.pn.sdk.wrappWebview.PnUiRunner;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * 显示一个网页的页面。参数：url（默认 main.html）、result（页面数据）、type、openBilling。
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "PnSDK BaseFragment";
    /**
     * Base path of the bundled HTML pages; BundleBuilder appends main.html to it.
     */
    static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    private PnWebView pnWebView;
    /**
     * Package-private so subclasses such as PermissionFragment can send the close method through
     * the same bridge.
     */
    JsApiBridge jsApiBridge;
    private FragmentNavigator fragmentNavigator;
    private String url;
    private boolean hiddenClose = false;
    /**
     * Set by callers when a close cannot run now; onResume consumes it.
     */
    private boolean pendingClose = false;
    /**
     * Only checked for null: any non-null value causes one requestWaitingPermissions call on the
     * next resume.
     */
    private String pendingPermission;

    // 打开了防沉迷页面，页面关闭时恢复防沉迷检查
    public boolean openedAddiction = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle, so the defaults apply: main.html, no page data
        // and billing off.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        url = args.getString("url", PAGES + "main.html");
        Logger.debug(TAG, "type: " + args.getString("type") + " url: " + url);

        pnWebView = new PnWebView(requireActivity());
        pnWebView.setPageData(args.getString("result"));
        // openBilling comes only from the arguments; among BundleBuilder's bundles, only the
        // payment bundle sets it to true.
        jsApiBridge = new JsApiBridge(requireActivity(), this, args.getBoolean("openBilling", false));
        // The bridge is attached before loadUrl, so the page's scripts can find PnSDKNative as
        // soon as they load.
        pnWebView.addJavascriptInterface(jsApiBridge, "PnSDKNative");
        pnWebView.loadUrl(url);
        return pnWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies this page's hiddenClose whenever it becomes the resumed page.
        updateLayoutForUrl(url);
        if (pendingClose) {
            Logger.debug(TAG, "onResume, 执行待关闭");
            // The flag is cleared before the close runs, so the close is sent only once.
            pendingClose = false;
            jsApiBridge.Method("{\"method\":\"close\"}");
        }
        if (pendingPermission != null) {
            Logger.debug(TAG, "onResume, 执行待处理的权限操作: " + pendingPermission);
            pendingPermission = null;
            // The stored action text is not passed on; the replay always requests the current
            // waiting permissions.
            requestWaitingPermissions();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (openedAddiction) {
            // Reset before the call, so anti-addiction is restarted once per page that opened it.
            openedAddiction = false;
            PnApplication.checkRestartAntiAddiction();
        }
        if (pnWebView != null) {
            pnWebView.destroy();
        }
    }

    /**
     * 申请等待授权的权限，结果回到 PnMainActivity.onRequestPermissionsResult
     */
    protected void requestWaitingPermissions() {
        String[] permissions = PnSdkApi.getInstance().getWaitingPermissions();
        // Also returns when the fragment is detached, because the request needs an activity.
        if (permissions == null || permissions.length == 0 || getActivity() == null) {
            Logger.debug(TAG, "没有等待授权的权限");
            return;
        }
        // Request code 50001 identifies this request when the result comes back.
        ActivityCompat.requestPermissions(getActivity(), permissions, 50001);
    }

    public PnWebView getPnWebview() {
        return pnWebView;
    }

    public FragmentNavigator getFragmentNavigator() {
        // Stays null while the fragment has no activity; it is then built on the first call made
        // while attached.
        if (fragmentNavigator == null && getActivity() != null) {
            // A fragment's id is the id of the container it was added to, so this finds the page's
            // own FrameLayout.
            FrameLayout container = getActivity().findViewById(getId());
            fragmentNavigator = new FragmentNavigator(container, getParentFragmentManager());
        }
        return fragmentNavigator;
    }

    /**
     * 是否为页面栈中的第一个页面
     */
    public boolean isRootPage() {
        FragmentNavigator navigator = getFragmentNavigator();
        // A count of 1 is this page alone. It is false when no navigator can be built.
        return navigator != null && navigator.getFragmentCount() <= 1;
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }

    public void setCloseHidden(boolean hidden) {
        hiddenClose = hidden;
        // The flag changes at once, but the view update goes through PnUiRunner.runOnUi instead of
        // touching the button from the caller's thread.
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                updateLayoutForUrl(url);
            }
        });
    }

    public void setPendingClose(boolean pendingClose) {
        this.pendingClose = pendingClose;
    }

    public void setPendingPermission(String action) {
        this.pendingPermission = action;
    }

    /**
     * 按当前页面的状态显示或隐藏 Activity 的关闭按钮
     */
    public void updateLayoutForUrl(String url) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Logger.debug(TAG, "updateLayoutForUrl: " + url + " hiddenClose: " + hiddenClose);
        View closeButton = activity.findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setVisibility(hiddenClose ? View.GONE : View.VISIBLE);
        }
    }
}
