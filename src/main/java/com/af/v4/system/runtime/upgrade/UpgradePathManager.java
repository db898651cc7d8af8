/*
 * Runs versioned upgrade steps at startup, once for the framework core and once for the
 * application, and keeps the last applied version of each in Redis. init skips the local
 * environment and otherwise upgrades the core first, then the application. For each type,
 * buildUpgradePath compares the stored version code with the running one and collects the
 * executors whose target code is higher into a TreeMap, ordered ascending. upgrade runs these
 * executors in that order and writes each target version to Redis once its step succeeds, so a
 * later run starts after the last completed step. A failing step throws ServiceException, which
 * propagates out of init.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.redis.RedisService;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public final class UpgradePathManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePathManager.class);

    private final RedisService redisService;

    private final ApplicationService applicationService;

    /**
     * Core steps come from upgradeCoreBootstrap and application steps from this bootstrap. The two
     * are told apart by their Spring qualifiers.
     */
    private final BaseUpgradeAppBootstrap upgradeAppBootstrap;

    private final BaseUpgradeAppBootstrap upgradeCoreBootstrap;

    public UpgradePathManager(RedisService redisService, ApplicationService applicationService,
                              @Qualifier("upgradeAppBootstrap") BaseUpgradeAppBootstrap upgradeAppBootstrap,
                              @Qualifier("upgradeCoreBootstrap") BaseUpgradeAppBootstrap upgradeCoreBootstrap) {
        this.redisService = redisService;
        this.applicationService = applicationService;
        this.upgradeAppBootstrap = upgradeAppBootstrap;
        this.upgradeCoreBootstrap = upgradeCoreBootstrap;
    }

    public enum UpgradeType {
        CORE_UPGRADE, APP_UPGRADE
    }

    /**
     * All applications share the core key, while the application key includes the application
     * name, so each application tracks its own version.
     */
    private String getUpgradeKey(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> "System@CoreVersion";
            case APP_UPGRADE -> "System@AppVersion-" + applicationService.getApplicationName();
        };
    }

    private Integer getVersionCode(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> ApplicationService.getSystemV4VersionCode();
            case APP_UPGRADE -> ApplicationService.getAppVersionCode();
        };
    }

    private String getVersion(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> ApplicationService.getSystemV4Version();
            case APP_UPGRADE -> ApplicationService.getAppVersion();
        };
    }

    /**
     * Executors are keyed by target version code. fromVersion is the stored version string, or
     * null when nothing has been recorded yet.
     */
    public record UpgradePath(Map<Integer, UpgradePathExecutor> executors,
                              String fromVersion) {
    }

    private UpgradePath buildUpgradePath(UpgradeType upgradeType) {
        if (upgradeType == UpgradeType.CORE_UPGRADE) {
            LOGGER.info("[{}] 检查框架更新...", applicationService.getApplicationName());
        } else {
            LOGGER.info("[{}] 检查应用更新...", applicationService.getApplicationName());
        }
        // 获取当前版本
        String upgradeKey = getUpgradeKey(upgradeType);
        String fromVersion = redisService.get(upgradeKey);
        // A missing key counts as code 0, so every executor with a positive target code is
        // selected.
        int fromVersionCode = fromVersion == null ? 0 : ApplicationService.buildVersionCode(fromVersion);
        // 获取目标版本
        String toVersion = getVersion(upgradeType);
        int toVersionCode = getVersionCode(upgradeType);
        // When the stored code is equal or higher, the key is overwritten with the running version
        // and nothing runs.
        if (fromVersionCode >= toVersionCode) {
            LOGGER.info("没有需要更新的内容.");
            redisService.set(upgradeKey, toVersion);
            return null;
        }
        // 收集需执行的更新信息
        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = new TreeMap<>();
        BaseUpgradeAppBootstrap bootstrap = upgradeType == UpgradeType.CORE_UPGRADE ? upgradeCoreBootstrap : upgradeAppBootstrap;
        for (UpgradePathExecutor executor : bootstrap.getAllExecutor()) {
            // Example: stored code 3 with executors targeting 2, 4 and 5 keeps 4 and 5. If two
            // executors share a target code, the later one replaces the earlier.
            if (executor.targetVersionCode() <= fromVersionCode) {
                continue;
            }
            upgradePathExecutorMap.put(executor.targetVersionCode(), executor);
        }
        // The running version is newer but no step applies, so the version is recorded without any
        // work.
        if (upgradePathExecutorMap.isEmpty()) {
            LOGGER.info("没有需要更新的内容.");
            redisService.set(upgradeKey, toVersion);
            return null;
        }
        LOGGER.info("待更新数据包数量：{}", upgradePathExecutorMap.size());
        return new UpgradePath(upgradePathExecutorMap, fromVersion);
    }

    public void executeUpgrade(UpgradeType upgradeType) {
        String upgradeKey = getUpgradeKey(upgradeType);
        // Building the path and running it happen in one callback under redisService.syncLock,
        // keyed on the same key that stores the version.
        redisService.syncLock(upgradeKey, () -> {
            UpgradePath upgradePath = buildUpgradePath(upgradeType);
            if (upgradePath == null) {
                return null;
            }
            upgrade(upgradeType, upgradePath);
            return null;
        });
    }

    public void upgrade(UpgradeType upgradeType, UpgradePath upgradePath) {
        String upgradeKey = getUpgradeKey(upgradeType);
        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = upgradePath.executors;
        String fromVersion = upgradePath.fromVersion;
        // The TreeMap yields executors in ascending target-code order, so steps apply oldest
        // first.
        for (UpgradePathExecutor executor : upgradePathExecutorMap.values()) {
            LOGGER.info("[{}][{}] 开始进行更新 ===============> {} to {}", upgradeType.name(), applicationService.getApplicationName(), fromVersion, executor.targetVersion());
            try {
                executor.upgrade();
                // The version is saved only after its step succeeds. After the last step, the key
                // holds that executor's target version, not necessarily the running version.
                redisService.set(upgradeKey, executor.targetVersion());
                LOGGER.info("{} => {} done.", fromVersion, executor.targetVersion());
                fromVersion = executor.targetVersion();
            } catch (Exception e) {
                LOGGER.error("服务更新失败，请检查！", e);
                try {
                    // Waits one second before aborting. An interrupt during the wait is rethrown
                    // as a RuntimeException instead of the ServiceException.
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }

                // Stops the loop, so later steps are not run and the key keeps the last successful
                // version.
                throw new ServiceException("服务更新失败，程序已强制中止.");
            }
        }
    }

    @PostConstruct
    public void init() {
        // 本机开发环境跳过更新
        if (applicationService.getEnvType() == EnvType.LOCAL) {
            return;
        }
        // 框架更新
        executeUpgrade(UpgradeType.CORE_UPGRADE);
        // 系统更新
        executeUpgrade(UpgradeType.APP_UPGRADE);
    }
}
