/*
 * Mutable holder for the account fields; every field has a setter, but only jwt, uid, identifier,
 * provider, idMd5, age and guest can be read back, so iat, guid, appId, exp and vfp are kept
 * without a getter.
 */
package com.pn.sdk.model;

/**
 * 账号信息，由 JwtUtil.parseJwt 从保存的 jwt 中解析填充。
 */
public class AccountInfo {
    private String jwt;
    private String uid;
    private String iat;
    private String guid;
    private String appId;
    private String exp;
    private String vfp;
    private String identifier;
    private String provider;
    private String idMd5;
    /**
     * Primitive ints, so age and guest read as 0 until a setter runs.
     */
    private int age;
    private int guest;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIat(String iat) {
        this.iat = iat;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public void setVfp(String vfp) {
        this.vfp = vfp;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getIdMd5() {
        return idMd5;
    }

    public void setIdMd5(String idMd5) {
        this.idMd5 = idMd5;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGuest() {
        return guest;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }
}
