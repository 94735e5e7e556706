// Stand-in for Huawei account kit (not the real SDK): the sign-in service.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface AccountAuthService {
    Intent getSignInIntent();

    Task<Void> signOut();
}
