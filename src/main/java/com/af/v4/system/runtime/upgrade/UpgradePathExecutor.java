/*
 * Describes one version's upgrade step. A subclass names the target version and does its work in
 * upgrade(), and addFields lets it add columns on the master data source without failing when it
 * runs again.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.runtime.dto.UpgradeField;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 一个版本的更新步骤
 */
public abstract class UpgradePathExecutor {

    public abstract String targetVersion();

    public abstract void upgrade();

    public int targetVersionCode() {
        return ApplicationService.buildVersionCode(targetVersion());
    }

    /**
     * 在主数据源上添加字段，已存在的字段跳过
     */
    protected void addFields(List<UpgradeField> fields) {
        DynamicDataSource.withDataSource(DynamicDataSource.MASTER, () -> {
            JdbcTemplate jdbcTemplate = DynamicDataSource.getJdbcTemplate();
            for (UpgradeField field : fields) {
                // The search SQL returns a row only when the column already exists, so an empty
                // result means the column must be added, and a repeated run changes nothing.
                if (jdbcTemplate.queryForList(field.getSearchSql()).isEmpty()) {
                    jdbcTemplate.execute(field.getAddSql());
                }
            }
        });
    }
}
