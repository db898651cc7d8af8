/*
 * Groups databases by SQL dialect. The family checks compare identity, and CLICKHOUSE has no
 * family check of its own.
 */
package com.af.v4.system.common.datasource.dialects;

/**
 * 数据库方言族
 */
public enum Dialect {
    ORACLE, POSTGRES, MYSQL, SQLSERVER, CLICKHOUSE;

    public boolean isOracleFamily() {
        return this == ORACLE;
    }

    public boolean isPostgresFamily() {
        return this == POSTGRES;
    }

    public boolean isMySqlFamily() {
        return this == MYSQL;
    }

    public boolean isSQLServerFamily() {
        return this == SQLSERVER;
    }
}
