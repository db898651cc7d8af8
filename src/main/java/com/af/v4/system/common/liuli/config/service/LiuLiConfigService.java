/*
 * Loads a named JSON config from the liuli folder on the classpath and parses it. The caller
 * chooses whether an absent config throws or returns null.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * 前端配置：类路径 liuli/{配置名}.json
 */
@Service
public class LiuLiConfigService {

    private final ResourceLoader resourceLoader;

    public LiuLiConfigService(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * @param throwIfAbsent 配置不存在时，true 抛出 ServiceException，false 返回 null
     */
    public JSONObject get(String configName, boolean throwIfAbsent) {
        try {
            // Any IOException, including a missing file, takes the absent path. Malformed JSON
            // instead makes the parser throw JSONException, which is not caught here.
            String content = resourceLoader.getResource("classpath:liuli/" + configName + ".json")
                    .getContentAsString(StandardCharsets.UTF_8);
            return new JSONObject(content);
        } catch (IOException e) {
            if (throwIfAbsent) {
                throw new ServiceException("配置[" + configName + "]不存在");
            }
            return null;
        }
    }
}
