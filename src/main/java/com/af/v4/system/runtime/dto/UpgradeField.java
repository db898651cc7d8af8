/*
 * Describes a column to add to a table and builds dialect-specific SQL to check whether the column
 * exists and to add it. Both builders read the current data source's DbType at call time, so the
 * same record yields different SQL on different data sources. getSearchSql returns a query that
 * yields a row only when the column is present. getAddSql produces an ALTER TABLE with a type
 * converted for the database and an optional default clause. Both throw
 * UnsupportedOperationException for a dialect outside the Oracle, PostgreSQL, MySQL and SQL Server
 * families.
 */
package com.af.v4.system.runtime.dto;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.dialects.Dialect;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.runtime.utils.DataTypeUtils;

public record UpgradeField(String tableName, String field, String type, String defaultValue) {

    /**
     * Matched case-insensitively against defaultValue and replaced by the database's current-time
     * function.
     */
    public static final String DEFAULT_NOW_DATE = "now";

    /**
     * Leaves defaultValue null, so getAddSql adds no default clause.
     */
    public UpgradeField(String tableName, String field, String type) {
        this(tableName, field, type, null);
    }

    public String getSearchSql() {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        // Table and column names pass through DataTypeUtils case handling for the dialect before
        // they are placed inside quoted literals.
        String tableName = DataTypeUtils.getTableNameWithCase(tableName(), dialect);
        String fieldName = DataTypeUtils.getFieldNameWithCase(field(), dialect);
        // Oracle's user_tab_columns only lists tables owned by the connected user. MySQL below
        // restricts the search to the current database in the same way.
        if (dialect.isOracleFamily()) {
            // oracle
            return "select 1 from user_tab_columns where table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        }
        if (dialect.isPostgresFamily()) {
            // postgresql
            return "select 1 from information_schema.columns where table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        }
        if (dialect.isMySqlFamily()) {
            // mysql
            return "select 1 from information_schema.columns where table_schema = database() and table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        }
        // SQL Server resolves the table through object_id and matches the column by name in
        // syscolumns.
        if (dialect.isSQLServerFamily()) {
            // mssql
            return "select 1 from syscolumns where id = object_id('" + tableName + "') and name = '" + fieldName + "'";
        }
        throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
    }

    public String getAddSql() {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        String convertedType = DataTypeUtils.convertDataType(type, dbType);
        String tableName = DataTypeUtils.getTableNameWithCase(tableName(), dialect);
        String fieldName = DataTypeUtils.getFieldNameWithCase(field(), dialect);
        StringBuilder sql = new StringBuilder();

        // On top of the case helper, Oracle upper-cases and PostgreSQL lower-cases the table name.
        // Oracle and SQL Server use "add", while PostgreSQL and MySQL use "add column".
        if (dialect.isOracleFamily()) {
            // oracle
            sql.append("alter table ").append(tableName.toUpperCase()).append(" add ").append(fieldName).append(" ").append(convertedType);
        } else if (dialect.isPostgresFamily()) {
            // postgresql
            sql.append("alter table ").append(tableName.toLowerCase()).append(" add column ").append(fieldName).append(" ").append(convertedType);
        } else if (dialect.isMySqlFamily()) {
            // mysql
            sql.append("alter table ").append(tableName).append(" add column ").append(fieldName).append(" ").append(convertedType);
        } else if (dialect.isSQLServerFamily()) {
            // mssql
            sql.append("alter table ").append(tableName).append(" add ").append(fieldName).append(" ").append(convertedType);
        } else {
            throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
        }

        // An empty default counts as none. For MySQL with defaultValue "NOW", the result ends in
        // "default NOW()".
        if (defaultValue != null && !defaultValue.isEmpty()) {
            sql.append(" default ");
            if (DEFAULT_NOW_DATE.equalsIgnoreCase(defaultValue)) {
                if (dialect.isOracleFamily()) {
                    sql.append("SYSDATE");
                } else if (dialect.isPostgresFamily()) {
                    sql.append("CURRENT_TIMESTAMP");
                } else if (dialect.isMySqlFamily()) {
                    sql.append("NOW()");
                } else if (dialect.isSQLServerFamily()) {
                    sql.append("GETDATE()");
                } else {
                    // Unreachable in practice, because a dialect outside the four families has
                    // already thrown above.
                    sql.append("CURRENT_TIMESTAMP");
                }
            } else {
                // Any other default is appended verbatim, so a string default must carry its own
                // quotes, for example "'0'".
                sql.append(defaultValue);
            }
        }

        return sql.toString();
    }
}
