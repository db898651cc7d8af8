/*
 * Upgrade step for version 2.12.1: it reports its target version and, when run, passes a one-entry
 * list of field additions to the inherited addFields.
 */
package com.af.v4.system.runtime.upgrade.executor;

import com.af.v4.system.runtime.dto.UpgradeField;
import com.af.v4.system.runtime.upgrade.UpgradePathExecutor;

import java.util.ArrayList;
import java.util.List;

public class UpgradePathCoreExecutor_2_12_1 extends UpgradePathExecutor {

	@Override
	public String targetVersion() {
		return "2.12.1";
	}

	@Override
	public void upgrade() {
		List<UpgradeField> upgradeFields = new ArrayList<>();
		upgradeFields.add(new UpgradeField("t_files", "f_real_name", "varchar(100)"));
		addFields(upgradeFields);
	}

}
