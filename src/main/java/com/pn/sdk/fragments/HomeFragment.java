package com.pn.sdk.fragments;

/**
 * 等待页面（wait.html），由 JS 的 wait 打开，seconds 为 0 时移除。
 */
public class HomeFragment extends BaseFragment {
}
