/*
 * Exposes the application name and environment from Spring properties. It also gives the framework
 * and application versions, both as text and as comparable integers built by buildVersionCode.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 应用信息：运行环境、应用名、框架版本和应用版本
 */
@Service
public class ApplicationService {

    /**
     * 框架版本，核心更新步骤以它为目标
     */
    private static final String SYSTEM_V4_VERSION = "2.12.1";

    /**
     * Static so the static getters can read it. It is set only when the bean is constructed, so it
     * is null before that, and getAppVersionCode would then fail inside split.
     */
    private static String appVersion;

    private final String applicationName;
    private final EnvType envType;

    public ApplicationService(@Value("${spring.application.name}") String applicationName,
                              @Value("${af.env-type}") EnvType envType,
                              @Value("${af.app-version}") String appVersion) {
        this.applicationName = applicationName;
        this.envType = envType;
        ApplicationService.appVersion = appVersion;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public static String getSystemV4Version() {
        return SYSTEM_V4_VERSION;
    }

    public static int getSystemV4VersionCode() {
        return buildVersionCode(SYSTEM_V4_VERSION);
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static int getAppVersionCode() {
        return buildVersionCode(appVersion);
    }

    /**
     * 把 主.次.修订 版本号转为可比较的整数，每段占三位：2.12.1 -> 2012001
     */
    public static int buildVersionCode(String version) {
        // Example: "2.12.1-SNAPSHOT" splits into 2, 12 and "1-SNAPSHOT". The regex drops
        // everything from the first non-digit, leaving 1, so the code is 2012001. A missing part
        // counts as 0, so "2.12" gives 2012000, and parts after the third are ignored. A part that
        // starts with a non-digit becomes empty, and parseInt then throws NumberFormatException.
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < 3; i++) {
            code = code * 1000 + (i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0);
        }
        return code;
    }
}
