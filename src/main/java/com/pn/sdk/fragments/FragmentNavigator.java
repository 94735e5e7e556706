/*
 * Holds no page list of its own: each call works on the FragmentManager and the container's id, so
 * any instance sees the same pages. show adds a page on top, and unless it is an overlay, records
 * a back-stack entry named after that exact instance. removeFragment uses that name to pop the
 * entry when the page is on top and otherwise removes the page directly. Transactions run
 * immediately, so counts and lookups right after a call see the change. finishPage closes the
 * hosting activity.
 */
package com.pn.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 在容器中显示、替换、移除页面。页面记录在 FragmentManager 中，所以每次新建的 FragmentNavigator 看到的是同一个页面栈。
 */
public class FragmentNavigator {

    private static final String TAG = "PnSDK FragmentNavigator";

    private final FrameLayout container;
    private final FragmentManager fragmentManager;

    public FragmentNavigator(FrameLayout container, FragmentManager fragmentManager) {
        this.container = container;
        this.fragmentManager = fragmentManager;
    }

    /**
     * 在当前页面之上显示新页面。页面加入返回栈，返回键回到下面的页面；overlay 为 true 的页面（等待页、权限页）
     * 由 SDK 自己移除，不加入返回栈
     */
    public void show(Class<? extends Fragment> clazz, Bundle bundle, boolean overlay) {
        Logger.debug(TAG, "show: " + clazz.getSimpleName() + " overlay: " + overlay);
        // Created through the manager's FragmentFactory, so the class needs a public no-argument
        // constructor.
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(clazz.getClassLoader(), clazz.getName());
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .add(container.getId(), fragment, clazz.getName());
        if (!overlay) {
            // The entry name includes the instance, so two pages of the same class get different
            // entries.
            transaction.addToBackStack(entryName(fragment));
        }
        // Allowing state loss lets this run after the activity saved its state;
        // executePendingTransactions then applies it at once.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * 用新页面替换容器中的页面
     */
    public void replace(Class<? extends Fragment> clazz, Bundle bundle) {
        Logger.debug(TAG, "replace: " + clazz.getSimpleName());
        // Replaces every fragment in the container but leaves back-stack entries as they are.
        fragmentManager.beginTransaction()
                .replace(container.getId(), clazz, bundle, clazz.getName())
                .commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void removeFragment(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            Logger.debug(TAG, "removeFragment: fragment is null or not added");
            return;
        }
        // 返回栈顶的页面出栈，返回栈与页面保持一致
        int entries = fragmentManager.getBackStackEntryCount();
        // Pops only when this page is the top entry and state is not saved, since
        // popBackStackImmediate throws IllegalStateException after state is saved. Overlays, pages
        // under others and saved-state cases are removed directly.
        if (entries > 0 && !fragmentManager.isStateSaved()
                && entryName(fragment).equals(fragmentManager.getBackStackEntryAt(entries - 1).getName())) {
            fragmentManager.popBackStackImmediate();
            return;
        }
        fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }

    private static String entryName(Fragment fragment) {
        // The class name, then "@", then the identity hash, which matches only this instance.
        return fragment.getClass().getName() + "@" + System.identityHashCode(fragment);
    }

    /**
     * 移除容器中所有该类名的页面
     */
    public void removeFragmentByName(String className) {
        // Iterates over a copy because each removal changes the manager's list.
        for (Fragment fragment : new ArrayList<>(fragmentManager.getFragments())) {
            if (fragment.getClass().getName().equals(className)) {
                removeFragment(fragment);
            }
        }
    }

    public int getFragmentCount() {
        int count = 0;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            // Counts only fragments placed in this container, overlays included.
            if (fragment.getId() == container.getId()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 最后一个页面关闭后，关闭所在的 Activity
     */
    public void finishPage() {
        Context context = container.getContext();
        // The container's context may wrap the activity, so wrappers are unwrapped until an
        // Activity or a non-wrapper is reached; if no activity is found, nothing is finished.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Logger.debug(TAG, "finishPage: " + context);
            ((Activity) context).finish();
        }
    }
}
