/*
 * Single-method callback that receives one string result.
 */
package com.pn.sdk.util;

public interface StringCallback {

    void onResult(String msg);

}
