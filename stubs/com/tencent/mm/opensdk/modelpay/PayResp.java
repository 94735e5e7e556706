// Stand-in for the WeChat open SDK (not the real SDK): the WeChat app's answer to a PayReq.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Unlike the WeChat SDK's PayResp, this stub has no prepayId, returnKey or extData field.
 */
public class PayResp extends BaseResp {
}
