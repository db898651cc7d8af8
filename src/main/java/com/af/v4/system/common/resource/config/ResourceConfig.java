/*
 * Holds the default upload mode from the af.res-upload-mode property; FileService accepts only the
 * local mode.
 */
package com.af.v4.system.common.resource.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 资源配置
 */
@Component
public class ResourceConfig {

    @Value("${af.res-upload-mode}")
    private String resUploadMode;

    /**
     * 默认的文件上传模式
     */
    public String getResUploadMode() {
        return resUploadMode;
    }
}
