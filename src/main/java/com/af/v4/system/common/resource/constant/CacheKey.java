/*
 * Builds Logic result cache keys by joining the name and the raw params with @.
 */
package com.af.v4.system.common.resource.constant;

public class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String params) {
        return "LogicData@" + logicName + "@" + params;
    }
}
