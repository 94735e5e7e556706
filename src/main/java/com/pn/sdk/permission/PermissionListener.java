/*
 * Two-outcome callback for a permission request, with no data passed in either case.
 */
package com.pn.sdk.permission;

/**
 * 权限请求结果回调
 */
public interface PermissionListener {
    void onSuccess();

    void onDenied();
}
