/*
 * Gives a generic factory for an empty ConcurrentHashMap typed by the caller's key and value.
 */
package com.melveren.mafialife;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DensityUtil {

    public static <K, V> Map<K, V> newConcurrentHashMap() {
        return new ConcurrentHashMap<>();
    }
}
