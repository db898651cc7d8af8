/*
 * Maps each database type to the dialect family it shares: doris counts as MySQL, opengauss as
 * Postgres and dm as Oracle.
 */
package com.af.v4.system.common.datasource.enums;

import com.af.v4.system.common.datasource.dialects.Dialect;

/**
 * 数据库类型，名称与 JDBC URL 中的协议名一致（MariaDB 归为 mysql）
 */
public enum DbType {
    mysql(Dialect.MYSQL),
    doris(Dialect.MYSQL),
    postgresql(Dialect.POSTGRES),
    opengauss(Dialect.POSTGRES),
    oracle(Dialect.ORACLE),
    dm(Dialect.ORACLE),
    sqlserver(Dialect.SQLSERVER),
    clickhouse(Dialect.CLICKHOUSE);

    public final Dialect dialect;

    DbType(Dialect dialect) {
        this.dialect = dialect;
    }
}
