package com.pn.sdk.util;

import com.pn.sdk.d.PnApplication;

public class ResourceUtil {

    /**
     * 获取资源ID
     * @param name 名称
     * @param defType 类型
     * @return id
     */
    public static int getIdentifier(String name, String defType) {
        // Returns 0 when the app package has no resource of that name and type.
        return PnApplication.application.getResources().getIdentifier(name, defType, PnApplication.application.getPackageName());
    }
    
}
