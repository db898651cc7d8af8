/*
 * Base for a bean that supplies the list of version upgrade steps it contributes.
 */
package com.af.v4.system.runtime.upgrade;

import java.util.List;

/**
 * 一组更新步骤
 */
public abstract class BaseUpgradeAppBootstrap {

    public abstract List<UpgradePathExecutor> getAllExecutor();
}
