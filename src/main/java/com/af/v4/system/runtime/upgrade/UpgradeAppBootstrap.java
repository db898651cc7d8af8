/*
 * Registers this application's own list of upgrade steps under the bean name upgradeAppBootstrap;
 * the list is currently empty.
 */
package com.af.v4.system.runtime.upgrade;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 本应用自己的更新步骤（暂无）
 */
@Component("upgradeAppBootstrap")
public class UpgradeAppBootstrap extends BaseUpgradeAppBootstrap {

    @Override
    public List<UpgradePathExecutor> getAllExecutor() {
        return List.of();
    }
}
