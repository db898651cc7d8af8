/*
 * Tests the start-up upgrade. With the stored framework version set back in Redis, a fresh start
 * must re-add a dropped t_files column exactly once and store 2.12.1. The test also checks the SQL
 * that UpgradeField builds and how column types convert between database dialects.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.runtime.dto.UpgradeField;
import com.af.v4.system.runtime.utils.DataTypeUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class UpgradeTest {

    /**
     * Redis key that holds the framework version reached by upgrades.
     */
    private static final String CORE_VERSION_KEY = "System@CoreVersion";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedisService redisService;

    private int realNameColumns() {
        // table_schema = database() limits the count to the current database, so the other
        // database's t_files is not counted.
        return jdbcTemplate.queryForObject("select count(*) from information_schema.columns where table_schema = database() "
                + "and table_name = 't_files' and column_name = 'f_real_name'", Integer.class);
    }

    private void startAgainFrom(String keptVersion) {
        // Setting the version back makes the next start treat the 2.12.1 step as not yet applied;
        // the started context is closed right away.
        redisService.set(CORE_VERSION_KEY, keptVersion);
        new SpringApplicationBuilder(RuntimeApplication.class).properties("server.port=0").run().close();
    }

    @Test
    void startAddsMissingColumnAndKeepsTheFrameworkVersion() {
        // A table of the same name in another database already has the column; it must not count.
        jdbcTemplate.execute("create database if not exists af_runtime_other");
        jdbcTemplate.execute("create table if not exists af_runtime_other.t_files (f_real_name varchar(100))");
        // Dropping the column gives the upgrade something to add.
        jdbcTemplate.execute("alter table t_files drop column f_real_name");
        startAgainFrom("2.12.0");
        assertEquals(1, realNameColumns());
        assertEquals("2.12.1", redisService.get(CORE_VERSION_KEY));

        // A second start from the same version finds the column present and adds no duplicate,
        // leaving one column.
        startAgainFrom("2.12.0");
        assertEquals(1, realNameColumns());
        assertEquals("2.12.1", redisService.get(CORE_VERSION_KEY));
    }

    @Test
    void upgradeSqlAndTypesFollowTheDatabaseType() {
        UpgradeField field = new UpgradeField("t_files", "f_real_name", "varchar(100)");
        assertEquals("select 1 from information_schema.columns where table_schema = database() and table_name = 't_files' and column_name = 'f_real_name'",
                field.getSearchSql());
        assertEquals("alter table t_files add column f_real_name varchar(100)", field.getAddSql());
        // DEFAULT_NOW_DATE adds a default of NOW() to the column definition.
        assertEquals("alter table t_x add column f_time datetime default NOW()",
                new UpgradeField("t_x", "f_time", "datetime", UpgradeField.DEFAULT_NOW_DATE).getAddSql());

        // Types and defaults are rewritten for the target database; for MySQL, nvarchar and
        // getdate() become varchar and current_timestamp.
        assertEquals("varchar(50) default current_timestamp", DataTypeUtils.convertDataType("nvarchar(50) default getdate()", DbType.mysql));
        assertEquals("timestamp", DataTypeUtils.convertDataType("datetime", DbType.postgresql));
        assertEquals("boolean", DataTypeUtils.convertDataType("bit", DbType.postgresql));
        assertEquals("datetime default getdate()", DataTypeUtils.convertDataType("timestamp default current_timestamp", DbType.sqlserver));
        // A null database type is not supported and throws.
        assertThrows(UnsupportedOperationException.class, () -> DataTypeUtils.convertDataType("int", null));
    }
}
