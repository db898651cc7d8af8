/*
 * Supplies the framework's upgrade steps, currently a single executor.
 * @DependsOnDatabaseInitialization makes Spring create this bean only after SQL init scripts such
 * as schema.sql have run, so the steps see the tables those scripts create.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.runtime.upgrade.executor.UpgradePathCoreExecutor_2_12_1;

import java.util.List;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.stereotype.Component;

/**
 * 框架的更新步骤；在 schema.sql 执行之后创建
 */
@Component("upgradeCoreBootstrap")
@DependsOnDatabaseInitialization
public class UpgradeCoreBootstrap extends BaseUpgradeAppBootstrap {

    @Override
    public List<UpgradePathExecutor> getAllExecutor() {
        return List.of(new UpgradePathCoreExecutor_2_12_1());
    }
}
