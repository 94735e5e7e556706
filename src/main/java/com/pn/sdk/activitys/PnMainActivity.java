/*
 * Hosts the SDK's full-screen pages in one fragment container. At launch it picks the first page
 * from the intent's "type" extra, from a pnsdk deep link, or from a default login bundle. Deep
 * links either relaunch the host app or become a payment broadcast or a WebView URL carrying the
 * stored jwt. The back button, close button, system back and fragment view destruction all work
 * through the current BaseFragment's FragmentNavigator and WebView. onResume re-registers a
 * passport receiver each time and opens the permission, SMS-login and email-login pages that
 * onCreate leaves alone; permission results are passed on to PnSdkApi.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.fragments.BundleBuilder;
import com.pn.sdk.fragments.FragmentNavigator;
import com.pn.sdk.fragments.HomeFragment;
import com.pn.sdk.fragments.PermissionFragment;
import com.pn.sdk.fragments.helper.PnBackHandler;
import com.pn.sdk.huawei.BillingChecker;
import com.pn.sdk.huawei.BillingService;
import com.pn.sdk.huawei.HuaweiAuth;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.report.FacebookHelper;
import com.pn.sdk.report.GoogleHelper;
import com.pn.sdk.report.TencentHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wrappWebview.PnUiRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class PnMainActivity extends FullScreenActivity {

    /**
     * Tag passed to every Logger call in this activity.
     */
    private final String logTag = "PnSDK PnMainActivity";

    /**
     * Set in onCreate after setContentView, so it is null before then; every FragmentNavigator
     * built here wraps this container and the activity's FragmentManager.
     */
    FrameLayout fragmentContainer;
    RelativeLayout rootLayout;

    /**
     * Either button may be absent from the layout, which is why onCreate null-checks them before
     * wiring listeners.
     */
    Button backButton;
    Button closeButton;
    /**
     * The single receiver currently registered for PnSDKPassportNotification; it is replaced on
     * each onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    private boolean exitOnDestroy = false;

    // 记录被拒绝过一次的权限
    private List<String> deniedPermissions = new ArrayList<>();

    public boolean isExitOnDestroy() {
        return exitOnDestroy;
    }

    public void setExitOnDestroy(boolean exitOnDestroy) {
        this.exitOnDestroy = exitOnDestroy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or every view lookup returns
        // null.
        setContentView(R.layout.activity_navhost);

        fragmentContainer = findViewById(R.id.navhost_fragment);
        rootLayout = findViewById(R.id.rootLayout);

        backButton = findViewById(R.id.backButton);
        closeButton = findViewById(R.id.closeButton);

        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug(logTag, "点击返回按钮");
                    // Goes through the same chain as the system back key: PnBackHandler first,
                    // then handleBackPress, then the default behaviour.
                    onBackPressed();
                }
            });
        }

        // 点击页面内的关闭按钮
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicks on a hidden close button are ignored.
                    if(view.getVisibility() != View.VISIBLE){
                        Logger.debug(logTag,"closeBtn not visible");
                        return;
                    }

                    // Runs through PnUiRunner so the fragment lookup and removal happen on the UI
                    // thread.
                    PnUiRunner.runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            // The fragment in the navhost container is the page being closed; a
                            // page that is not a BaseFragment has no navigator, so nothing
                            // happens.
                            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
                            if (null == curFragment) {
                                Logger.error(logTag, "curFragment is null , return!");
                                return;
                            }

                            if (!(curFragment instanceof BaseFragment)) {
                                Logger.error(logTag, "curFragment is not BaseFragment , return!");
                                return;
                            }

                            BaseFragment baseFragment = (BaseFragment) curFragment;
                            Logger.debug(logTag, "closeBtn , close start...");
                            FragmentNavigator fragmentNavigator = baseFragment.getFragmentNavigator();
                            if (fragmentNavigator != null) {
                                Logger.verbose(logTag, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + fragmentNavigator.getFragmentCount());

                                fragmentNavigator.removeFragment(baseFragment);

                                Logger.verbose(logTag, "closeBtn , after, fragments num:" + fragmentNavigator.getFragmentCount());
                                // After the removal, a count of zero means the closed page was the
                                // last one, so the whole page is finished; otherwise the buttons
                                // are re-laid for the page now on top.
                                if (fragmentNavigator.getFragmentCount() == 0) {//是最后一个页面
                                    Logger.debug(logTag, "closeBtn , close 关闭页面");
                                    fragmentNavigator.finishPage();
                                } else {//不是最后一个页面
                                    resetCloseButtonLayout();
                                }
                            }
                            Logger.debug(logTag, "closeBtn , close end.");
                        }
                    });
                }
            });
        }

        // Registered before any fragment is shown so the first page's lifecycle is observed as
        // well.
        registerFragmentCallbacks();

        //处理 Intent，展示不同的 Fragment
        final Intent intent = getIntent();
        if (null != intent) {
            // Most types open a BaseFragment with the intent's bundle; storereview builds its own
            // bundle; requestSmsLogin, requestEmailLogin and permisssion show nothing here because
            // onResume opens those pages.
            final String type = intent.getStringExtra("type");
            Bundle bundle = intent.getBundleExtra("bundle");

            Logger.debug(logTag, "打开页面类型：" + type);

            if (TextUtils.equals(type, "payment")) {
                openPage(bundle);
                return;
            }

            if (TextUtils.equals(type, "userCenter") || TextUtils.equals(type, "bugReport")) {
                openPage(bundle);
                return;
            }

            if (TextUtils.equals(type, "openService")) {//打开网页的 服务
                openPage(bundle);
                return;
            }

            // The intent's bundle is ignored here; the page always loads the bundled
            // storereview.html asset.
            if (TextUtils.equals(type, "storereview")) {
                Bundle bundleStoreReview = new Bundle();
                bundleStoreReview.putString("url", "file:///android_asset/pnsdk/ui/assets/html/pages/storereview.html");
                openPage(bundleStoreReview);
                return;
            }

            if (TextUtils.equals(type, "appreview")) {
                openPage(bundle);
                return;
            }

            if (TextUtils.equals(type, "requestLogin")) {
                openPage(bundle);
                return;
            }

            // Returning here also skips showDefaultFragment, leaving the container empty until
            // onResume opens the SMS login page.
            if (TextUtils.equals(type, "requestSmsLogin")) {
                return;
            }

            if (TextUtils.equals(type, "requestEmailLogin")) {
                return;
            }

            if (TextUtils.equals(type, "permisssion")) {
                return;
            }

            if (TextUtils.equals(type, "openUrl")) {
                openPage(bundle);
                return;
            }

            // Reached when the type is null or unrecognised; the data URI is checked next.
            Logger.debug(logTag, "dataString: " + intent.getDataString());

            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();

                Logger.debug(logTag, "scheme: " + scheme + "  host：" + host);

                // A substring test, so any scheme containing "pnsdk" matches; other schemes fall
                // through to the default login page.
                if (scheme != null && scheme.contains("pnsdk")) {

                    String intentData = uri.toString();
                    Logger.debug(logTag, "start launchIntent by deeplink!");
                    // A link with none of the recognised markers brings up the host app's launch
                    // activity and closes this one.
                    if(shouldOnlyOpenApp(intentData)){
                        Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(startIntent);
                        finish();
                        return;
                    }
                    // parseDeepLink runs synchronously and the activity finishes right after it;
                    // the broadcast or opened URL is the only lasting effect.
                    parseDeepLink(intentData);
                    finish();
                    return;

                }
            }
        }

        // Reached when the intent is null, the type is unknown, or there is no data URI with a
        // pnsdk scheme.
        showDefaultFragment();
    }

    // 用于支付 openPage，以及 类型为 userCenter、bugreport的activity 打开页面。
    private void openPage(Bundle bundle) {
        FragmentNavigator fragmentNavigator = new FragmentNavigator(fragmentContainer, getSupportFragmentManager());
        fragmentNavigator.show(BaseFragment.class, bundle, false);
    }

    // 没有指定页面类型时，打开默认的登录页面
    private void showDefaultFragment() {
        Logger.verbose(logTag, "LoginFragment()");
        Bundle bundle = BundleBuilder.createLoginBundle();
        FragmentNavigator fragmentNavigator = new FragmentNavigator(fragmentContainer, getSupportFragmentManager());
        fragmentNavigator.show(BaseFragment.class, bundle, false);
    }


    private boolean shouldOnlyOpenApp(String uriStr){
        Logger.verbose(logTag, "onlyOpenApp()");
        if (TextUtils.isEmpty(uriStr)) {
            Logger.debug(logTag,"onlyOpenApp.uriStr is empty,return true");
            return true;
        }
        if ( uriStr.contains("action") || uriStr.contains("productIdentifier")|| uriStr.contains("authorizeIntent")) {
            Logger.debug(logTag,"onlyOpenApp(),uriStr contains action or productIdentifier or authorizeIntent,return false");
            return false;
        }
        Logger.debug(logTag,"onlyOpenApp is true!");
        return true;
    }

    // 解析深链并跳转
    private void parseDeepLink(String uriStr) {
        // Only the purchaseIntent and authorizeIntent values of the action query parameter are
        // acted on; any other value, or a missing one, returns without doing anything.
        Logger.verbose(logTag, "**--parseAction()--**");

        if (TextUtils.isEmpty(uriStr)) {
            Logger.debug(logTag,"parseAction(),uriStr is empty,return");
            return;
        }

        if (!uriStr.contains("action") && !uriStr.contains("productIdentifier") && !uriStr.contains("authorizeIntent")) {
            Logger.debug(logTag,"parseAction(),uriStr not contains action or productIdentifier or authorizeIntent,return");
            return;
        }

        Uri uri = Uri.parse(uriStr);

        String action = uri.getQueryParameter("action");

        Logger.debug(logTag, "parseAction: action= " + action);

        //首先判断意图是 支付还是授权
        if (TextUtils.equals(action, "purchaseIntent")) {
            String productId = uri.getQueryParameter("productIdentifier");

            Logger.debug(logTag, "sendBroadcast:PnSDKRequestPaymentNotification. productid: " + productId);
            // setPackage limits delivery to receivers in the host app; the product id travels in
            // the "productid" extra and may be null when the link has no productIdentifier.
            Intent intent = new Intent("PnSDKRequestPaymentNotification");
            intent.putExtra("productid", productId);
            intent.setPackage(PnApplication.application.getPackageName());
            PnApplication.application.sendBroadcast(intent);

        }else if(TextUtils.equals(action, "authorizeIntent")){

            // 授权页面统一为跳到WebView
            String url = uri.getQueryParameter("url");
            Logger.debug(logTag,"authorizeIntent,"+"url: "+url);

            // The login check comes first; a user who is not logged in gets the translated
            // ERROR_NOT_LOGIN message and no URL is opened.
            if(PnSdkApi.isLoggedIn()){

                String jwt = (String) PnPreferences.get("jwt", "");

                if(TextUtils.isEmpty(url)){
                    Logger.error(logTag,"url is empty,please check service config!");
                    return;
                }

                // jwt 只发给 config 中 passport 所在的域名
                Uri passport = Uri.parse(PnConfig.getConfig("passport"));
                Uri target = Uri.parse(url);
                // The target must have a non-null host, and both its scheme and host must match
                // the configured passport URI; ports and paths are not compared. An http URL on
                // the passport host is rejected when the passport URI uses https.
                if (target.getHost() == null || !target.getHost().equals(passport.getHost()) || !TextUtils.equals(target.getScheme(), passport.getScheme())) {
                    Logger.error(logTag,"url is not on the passport host, return!");
                    return;
                }

                StringBuffer urlStringBuffer = new StringBuffer(url);
                // A "?" is added only when missing, and "&jwt=" is always appended: ".../auth"
                // becomes ".../auth?&jwt=T" and ".../auth?a=1" becomes ".../auth?a=1&jwt=T".
                if(!url.contains("?")){
                    Logger.debug(logTag,"url canot contains '?' ");
                    urlStringBuffer.append("?");
                }
                urlStringBuffer.append("&");
                urlStringBuffer.append("jwt=");
                urlStringBuffer.append(jwt);
                Logger.debug(logTag,"authorizeIntent append jwt: "+urlStringBuffer.toString());

                AppUtils.openUrl(this,urlStringBuffer.toString(),false);

            }else{
                // 提示未登录。
                Logger.info(logTag,"未登录，给出提示");
                ErrorReporter.showTranslatedMessage("ERROR_NOT_LOGIN");
            }

        }
    }

    // 注册登录成功的广播监听
    private void registerPassportReceiver(BroadcastReceiver receiver) {
        // Unregistering the previous receiver first keeps at most one registration alive. Because
        // onResume calls this every time, each resume swaps in a new receiver instance.
        Logger.verbose(logTag, "registBroadcast.");
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = receiver;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * The bundle is built from the current intent, and unlike the other pages it is shown as a
     * PermissionFragment.
     */
    private void openPermissionFragment() {
        Logger.verbose(logTag, "requestPermissionFragment()");
        Bundle bundle = BundleBuilder.createPermissionBundle(getIntent());
        FragmentNavigator fragmentNavigator = new FragmentNavigator(fragmentContainer, getSupportFragmentManager());
        fragmentNavigator.show(PermissionFragment.class, bundle, true);
    }


    /**
     * With extra "bind" the login page is shown through show; otherwise it replaces the current
     * page. It reads getIntent(), which onNewIntent may have replaced.
     */
    private void openSmsLoginFragment() {
        Logger.verbose(logTag, "requestLoginFragment");
        Bundle bundle = BundleBuilder.createSmsLoginBundle(getIntent());
        String extra = getIntent().getStringExtra("extra");
        FragmentNavigator fragmentNavigator = new FragmentNavigator(fragmentContainer, getSupportFragmentManager());
        if (TextUtils.equals(extra, "bind")) {
            fragmentNavigator.show(BaseFragment.class, bundle, false);
            return;
        }
        fragmentNavigator.replace(BaseFragment.class, bundle);
    }

    private void openEmailLoginFragment() {
        Logger.verbose(logTag, "requestEmailLoginFragment");

        Bundle bundle = BundleBuilder.createEmailLoginBundle(getIntent());

        String extra = getIntent().getStringExtra("extra");

        FragmentNavigator fragmentNavigator = new FragmentNavigator(fragmentContainer, getSupportFragmentManager());

        // Same rule as the SMS page: a bind request keeps the current page underneath, and
        // anything else replaces it.
        if (!TextUtils.equals(extra, "bind")) {
            Logger.debug(logTag, "requestEmailLoginFragment,replaceFramment");
            fragmentNavigator.replace(BaseFragment.class, bundle);
        } else {
            Logger.debug(logTag, "requestEmailLoginFragment,show");
            fragmentNavigator.show(BaseFragment.class, bundle, false);
        }
    }

    /**
     * The true flag also reports child fragments. Only onFragmentViewDestroyed changes anything;
     * the other callbacks only log.
     */
    private void registerFragmentCallbacks() {
        // 监听所有 Fragment 的生命周期，视图销毁时重置关闭按钮布局
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentViewDestroyed()  " + f.toString());
                // This also covers pages removed without the close button, such as by back
                // navigation, so the buttons always follow whichever fragment is left on top.
                resetCloseButtonLayout();
            }

            @Override
            public void onFragmentAttached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull Context context) {
                super.onFragmentAttached(fm, f, context);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentAttached()  " + f.toString());
            }

            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentActivityCreated()  " + f.toString());
            }

            @Override
            public void onFragmentCreated(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentCreated()  " + f.toString());
            }

            @Override
            public void onFragmentDetached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentDetached(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentDetached()  " + f.toString());
            }

            @Override
            public void onFragmentPaused(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentPaused(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentPaused()  " + f.toString());
            }

            @Override
            public void onFragmentPreAttached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull Context context) {
                super.onFragmentPreAttached(fm, f, context);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentPreAttached()  " + f.toString());
            }

            @Override
            public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentPreCreated(fm, f, savedInstanceState);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentPreCreated()  " + f.toString());
            }

            @Override
            public void onFragmentResumed(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentResumed(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentResumed()  " + f.toString());
            }

            @Override
            public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentSaveInstanceState()  " + f.toString());
            }

            @Override
            public void onFragmentStarted(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentStarted(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentStarted()  " + f.toString());
            }

            @Override
            public void onFragmentStopped(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentStopped(fm, f);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentStopped()  " + f.toString());
            }

            @Override
            public void onFragmentViewCreated(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull View v, @Nullable Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                Logger.info(logTag, "监听Fragment生命周期>> onFragmentViewCreated()  " + f.toString());
            }
        }, true);
    }

    /**
     * 根据当前 Fragment 网页的原始链接，重置按钮布局。
     */
    private void resetCloseButtonLayout() {
        Logger.debug(logTag, "resetCloseBtnLayout()");

        Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
        if (null == curFragment) {
            Logger.debug(logTag, "currentFragment is null , return");
            return;
        }

        Logger.debug(logTag, "当前fragment，currentFragment：" + curFragment.toString());
        if (curFragment instanceof BaseFragment) {

            BaseFragment baseFragment = (BaseFragment) curFragment;
            if (baseFragment.getPnWebview() != null) {
                String currentPageUrl = baseFragment.getPnWebview().getOriginalUrl();
                Logger.debug(logTag, "当前fragment，originalUrl：" + currentPageUrl);
                baseFragment.updateLayoutForUrl(currentPageUrl);
            } else {
                Logger.debug(logTag, "mBaseFragment.getPnWebview() is null");
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from the most recent onResume; registerPassportReceiver has
        // already unregistered any earlier ones.
        if (broadcastReceiver != null) {
            Logger.verbose(logTag, "unregisterReceiver mBroadcastReceiver");
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, String.format(Locale.CHINA, "onActivityResult(%s , %s)", requestCode, resultCode));
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        if (TencentHelper.isAppIdConfigured()) {
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        if (BillingChecker.isChannelBilling()) {
            HuaweiAuth.getInstance(this).onActivityResult(requestCode, resultCode, data);
            BillingService.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when neither PnBackHandler nor handleBackPress
        // consumes the event.
        if (PnBackHandler.handleBackPressed(this)) {
            return;
        }
        if (handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns true when the back press was fully handled here. On false, super.onBackPressed runs,
     * which pops the back stack or finishes the activity. It inspects the last fragment in the
     * FragmentManager's list.
     */
    private boolean handleBackPress() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (null == fragments || fragments.size() <= 0) {
            return false;
        }

        Fragment currentFragment = fragments.get(fragments.size() - 1);
        if (null == currentFragment) {
            return false;
        }
        //不可见的非 BaseFragment 直接关闭所在页面
        if (!currentFragment.isVisible()) {
            if (!(currentFragment instanceof BaseFragment)) {
                currentFragment.getActivity().finish();
            }
            return false;
        }
        if (!(currentFragment instanceof BaseFragment)) {
            return false;
        }

        // Compares exact class names, so a subclass of HomeFragment does not match. Both this
        // branch and the root-page branch finish the SDK activities through AppUtils.
        if (TextUtils.equals(currentFragment.getClass().getName(), HomeFragment.class.getName())) {
            AppUtils.finishActivities(this);
            return true;
        }
        Logger.debug(logTag, "onKeyDown: currentFragmet: " + currentFragment.getClass().getName());
        BaseFragment currentPageFragment = (BaseFragment) currentFragment;
        if (currentPageFragment.isRootPage()) {
            AppUtils.finishActivities(this);
            return true;
        }

        WebView pnWebView = currentPageFragment.getPnWebview();
        //对webView栈，在webView内部需要回退
        if (pnWebView.canGoBackOrForward(-2)) {
            Logger.debug(logTag, "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
            pnWebView.goBack();
            Logger.debug(logTag, "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
            return true;
        } else {
            Logger.debug(logTag, "pnWebView can not GoBack!");
            // With a single back stack entry or a single fragment, the activity finishes here. The
            // method still returns false, so super.onBackPressed runs afterwards.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 || fragments.size() == 1) {
                Logger.debug(logTag, "pnWebView can not GoBack , last one fragment,finish!");
                this.finish();
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != intent) {
            Logger.debug(logTag,"onNewIntent result: " + intent.getStringExtra("type") + " extra: " + intent.getStringExtra("extra"));
            // Replacing the intent lets the following onResume read the new type and extra.
            // onCreate's dispatch does not run again, so a reused instance reacts only to the
            // permission, SMS-login and email-login types.
            setIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.debug(logTag,"接受权限请求结果：" );
        // Only request code 50001 is handled; other codes reach super alone.
        if (requestCode == 50001) {
            // Empty arrays are treated as cancellation, and nothing is reported to PnSdkApi.
            if (null == permissions || permissions.length == 0) {
                Logger.error(logTag, "您收到空的权限数组，视为取消。");
                return;
            }
            if (null == grantResults || grantResults.length == 0) {
                Logger.error(logTag, "您收到空的结果数组，视为取消。");
                return;
            }
            // 一次申请了多个权限（无UI的权限页面）时，逐个处理每个权限的结果
            if (permissions.length > 1) {
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    onRequestPermissionsResult(requestCode, new String[]{permissions[i]}, new int[]{grantResults[i]});
                }
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {// 拒绝授权的
                // 是否显示 这次授权 的UI--系统UI
                boolean showSystemUI = false;
                // The denial bookkeeping runs only on API 23 and above; older versions report the
                // raw result directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showSystemUI = shouldShowRequestPermissionRationale(permissions[0]);
                    if (showSystemUI) {
                        Logger.debug(logTag,"请求权限被拒绝");
                        // A true rationale means the system dialog can still be shown again; the
                        // permission is remembered in this session's list.
                        deniedPermissions.add(permissions[0]);
                    }
                    boolean savedAsDenied = PnSdkApi.getInstance().isPermissionDenied(permissions[0]);
                    // With no rationale, a permission already denied this session or saved as
                    // denied by PnSdkApi is reported with code 100 instead of the raw result.
                    // Otherwise it is saved as denied and PERMISSION_DENIED is reported. For
                    // example, the first such denial is saved, and the next one reports 100.
                    if (!showSystemUI && (deniedPermissions.contains(permissions[0]) || savedAsDenied)) {
                        // 不允许再显示系统的申请，已经禁止
                        Logger.debug(logTag,"已经禁止权限");
                        PnSdkApi.getInstance().onPermissionResult(permissions[0],100);
                        return;
                    }else{
                        PnSdkApi.getInstance().saveDeniedPermission(permissions[0]);
                    }
                }
                Logger.debug(logTag,"是否禁止，是否允许显示系统授权UI " + showSystemUI);
            }

            // Grants, and denials that were not stopped above, are reported with the raw grant
            // result.
            PnSdkApi.getInstance().onPermissionResult(permissions[0],grantResults[0]);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a passport notification, and only when PnSdk.getAccountInfo2() is non-null, the
        // sign-in is reported through DataHelper. The notification permission is requested once:
        // the request_notification_over flag is stored after the first request and blocks any
        // later ones.
        registerPassportReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(TextUtils.equals(intent.getAction(), "PnSDKPassportNotification")){
                    if (null != PnSdk.getAccountInfo2()) {
                        DataHelper.didSignIn(PnMainActivity.this);

                        // 推送询问至登录之后
                        boolean isRequested = (boolean) PnPreferences.get("request_notification_over", false);
                        if (!isRequested) {
                            AppUtils.requestNotificationPermission(PnMainActivity.this);
                            PnPreferences.put("request_notification_over", true);
                        }
                    }
                }
            }
        });

        final Intent intent = getIntent();
        if (null != intent) {
            final String type = intent.getStringExtra("type");
            // The permission page opens only when type is "permisssion" and extra is "sdk".
            // Clearing extra stops later resumes from reopening it, and the return skips the login
            // checks.
            if (TextUtils.equals(type, "permisssion") && TextUtils.equals("sdk", intent.getStringExtra("extra"))) {
                openPermissionFragment();
                //避免重复打开权限页面
                intent.putExtra("extra", "");
                return;
            }
            // Removing the type stops a later resume from reopening the page. Both checks use the
            // type read before removal, and at most one of them can match.
            if (TextUtils.equals(type, "requestSmsLogin")) {
                openSmsLoginFragment();
                //避免重复打开登录页面
                intent.removeExtra("type");
            }
            if (TextUtils.equals(type, "requestEmailLogin")) {
                openEmailLoginFragment();
                intent.removeExtra("type");
            }
        }
    }
}
