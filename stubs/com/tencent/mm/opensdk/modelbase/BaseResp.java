// Stand-in for the WeChat open SDK (not the real SDK): the WeChat app's answer to a request.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * Only ERR_OK is defined in this stub.
     */
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String errStr;
}
