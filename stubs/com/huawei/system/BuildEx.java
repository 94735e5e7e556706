// Stand-in for Huawei's device class BuildEx (not the real one): the OS brand, "harmony" on HarmonyOS.
package com.huawei.system;

public class BuildEx {
    /**
     * Fixed to "android" unless a test sets it.
     */
    private static String osBrand = "android";

    public static String getOsBrand() {
        return osBrand;
    }

    /** Test hook: the brand this device reports. */
    public static void setOsBrand(String brand) {
        osBrand = brand;
    }
}
