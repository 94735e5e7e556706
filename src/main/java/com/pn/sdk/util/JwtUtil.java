/*
 * Reads the JWT stored under preference "jwt", Base64url-decodes its payload segment and copies
 * known claims into a new AccountInfo. Claims that are absent leave fields untouched. Any failure
 * is logged and the partly filled object is returned, never null. age is read as an int or a
 * numeric string. guest is read as an int or a boolean, stored as 1 or 0. All other claims are
 * read as strings.
 */
package com.pn.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import com.pn.sdk.model.AccountInfo;

public class JwtUtil {

    /**
     * Splits on literal dots; index 1 is the payload of header.payload.signature. An index past
     * the end throws ArrayIndexOutOfBoundsException, which is not caught here and reaches
     * parseJwt's catch.
     */
    private static String getPayloadPart(String token, int partIndex) throws Exception {
        String resultStr = "";
        String[] splits = token.split("\\.");
        try {
            String body = splits[partIndex];
            resultStr = decodeBase64Url(body);
        } catch (UnsupportedEncodingException e) {
        }
        return resultStr;
    }

    private static String decodeBase64Url(String encoded) throws UnsupportedEncodingException {
        // URL_SAFE decodes the '-' and '_' alphabet used in JWTs. The bytes are read as UTF-8.
        byte[] decodeByte = Base64.decode(encoded, Base64.URL_SAFE);
        return new String(decodeByte, "UTF-8");
    }

    public static AccountInfo parseJwt() {
        AccountInfo accountInfo = new AccountInfo();

        try {
            String jwt = (String) PnPreferences.get("jwt", "");
            Logger.debug("PnSDK PnJwtUtil", "jwt: " + (TextUtils.isEmpty(jwt) ? "empty" : "present"));
            // Example: an empty stored jwt splits into [""]. Index 1 throws, and an empty
            // AccountInfo without the jwt set is returned.
            JSONObject passportObj = new JSONObject(getPayloadPart(jwt, 1));
            Logger.infoIfDebug("PnSDK PnJwtUtil", "jwt passport json: " + passportObj.toString());
            // Set only after the payload parsed as JSON.
            accountInfo.setJwt(jwt);
            if (passportObj.has("uid")) {
                accountInfo.setUid(passportObj.getString("uid"));
            }

            if (passportObj.has("iat")) {
                accountInfo.setIat(passportObj.getString("iat"));
            }

            if (passportObj.has("guid")) {
                accountInfo.setGuid(passportObj.getString("guid"));
            }

            if (passportObj.has("appid")) {
                accountInfo.setAppId(passportObj.getString("appid"));
            }

            if (passportObj.has("exp")) {
                accountInfo.setExp(passportObj.getString("exp"));
            }

            if (passportObj.has("vfp")) {
                accountInfo.setVfp(passportObj.getString("vfp"));
            }

            if (passportObj.has("identifier")) {
                accountInfo.setIdentifier(passportObj.getString("identifier"));
            }

            if (passportObj.has("provider")) {
                accountInfo.setProvider(passportObj.getString("provider"));
            }

            if (passportObj.has("age")) {
                // age stays 0 when neither getInt nor parsing the string form gives a number.
                // setAge is called whenever the claim is present.
                int age = 0;
                try {
                    age = passportObj.getInt("age");
                } catch (Exception e) {
                    try {
                        String strAge = passportObj.getString("age");
                        if (!TextUtils.isEmpty(strAge)) {
                            age = Integer.parseInt(strAge);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                accountInfo.setAge(age);
            }

            if (passportObj.has("guest")) {
                try {
                    // 如果值为boolean类型，会解析异常。{"guest": "false"}
                    int isGuest = passportObj.getInt("guest");
                    accountInfo.setGuest(isGuest);
                } catch (Exception e) {
                    // catch 处理boolean类型解析
                    Logger.debug("PnSDK PnJwtUtil", "int类型解析guest发生类型异常,boolean类型解析");
                    // If getBoolean also fails, the exception reaches the outer catch. That ends
                    // parsing, so idmd5 is not read.
                    if (passportObj.getBoolean("guest")) {
                        Logger.debug("PnSDK PnJwtUtil", "guest: 1");
                        accountInfo.setGuest(1);
                    } else {
                        accountInfo.setGuest(0);
                        Logger.debug("PnSDK PnJwtUtil", "guest: 0");
                    }
                }
            }

            if (passportObj.has("idmd5")) {
                accountInfo.setIdMd5(passportObj.getString("idmd5"));
            }

        } catch (Exception e) {
            Logger.error("PnSDK PnJwtUtil", "解析JWT异常！");
            e.printStackTrace();
        }
        return accountInfo;
    }
}
