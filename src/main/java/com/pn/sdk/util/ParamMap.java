/*
 * String map kept sorted by key through TreeMap; add returns the map so puts can be chained.
 */
package com.pn.sdk.util;

import java.util.TreeMap;

/**
 * The key-value parameters map.
 */
public class ParamMap extends TreeMap<String, String> {

    public ParamMap add(String key, String value) {
        put(key, value);
        return this;
    }

}
