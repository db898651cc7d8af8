/*
 * Registers Logic scripts from logics.json, turning each entry into a LogicResource with the
 * script path plus the caching and fallback settings read from that entry. It names its resource
 * type Logic for error messages and declares compile support.
 */
package com.af.v4.system.common.resource.mapper;

import org.json.JSONObject;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Logic 资源：登记在类路径根下的 logics.json，别名 -> {path, cache, cacheKey, time, demoteLogicName, callbackApi}
 */
@Component
public class LogicMapper extends AbstractResourceMapper<LogicMapper.LogicResource> {

    public LogicMapper(ResourcePatternResolver resolver) {
        super(resolver, "logics.json");
    }

    @Override
    protected LogicResource newResource(String alias, JSONObject config, ResourcePatternResolver resolver) {
        return new LogicResource(alias, config, resolver);
    }

    @Override
    public String getResType() {
        return "Logic";
    }

    @Override
    public boolean isSupportCompile() {
        return true;
    }

    public static class LogicResource extends AbstractResourceMapper.CommonResource {

        private final boolean cache;
        private final String cacheKey;
        private final long time;
        private final String demoteLogicName;
        private final boolean callbackApi;

        public LogicResource(String alias, JSONObject config, ResourcePatternResolver resolver) {
            // path is required: an entry without it makes getString throw, and the mapper fails to
            // build.
            super(alias, config.getString("path"), resolver);
            // The other keys are optional: cache and callbackApi default to false, time defaults
            // to 0, and cacheKey and demoteLogicName default to null.
            this.cache = config.optBoolean("cache", false);
            this.cacheKey = config.optString("cacheKey", null);
            this.time = config.optLong("time", 0);
            this.demoteLogicName = config.optString("demoteLogicName", null);
            this.callbackApi = config.optBoolean("callbackApi", false);
        }

        public boolean isCache() {
            return cache;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public long getTime() {
            return time;
        }

        public String getDemoteLogicName() {
            return demoteLogicName;
        }

        public boolean isCallbackApi() {
            return callbackApi;
        }
    }
}
