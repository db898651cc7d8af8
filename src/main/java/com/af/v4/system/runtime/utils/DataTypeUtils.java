/*
 * Rewrites column type text and default expressions into another database's spelling, and adapts
 * table and field name case to a dialect. A static initializer fills one map of
 * regex-to-replacement pairs per DbType before any call. convertDataType applies every pair of the
 * chosen map in turn, and the two name methods branch only on the dialect's family checks.
 */
package com.af.v4.system.runtime.utils;

import com.af.v4.system.common.datasource.dialects.Dialect;
import com.af.v4.system.common.datasource.enums.DbType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 数据类型转换工具类
 */
public class DataTypeUtils {
    
    /**
     * Keyed by target DbType, with each compiled pattern mapped to its literal replacement;
     * several keys may point at one shared inner map.
     */
    private static final Map<DbType, Map<Pattern, String>> TYPE_MAPPINGS = new HashMap<>();
    
    static {
        initializeTypeMappings();
    }
    
    private static void initializeTypeMappings() {
        // Oracle类型映射
        Map<Pattern, String> oracleMapping = new HashMap<>();
        oracleMapping.put(Pattern.compile("datetime"), "timestamp");
        oracleMapping.put(Pattern.compile("getdate\\(\\)"), "sysdate");
        oracleMapping.put(Pattern.compile("varchar\\("), "varchar2(");
        oracleMapping.put(Pattern.compile("numeric\\("), "NUMBER(");
        // Word boundaries stop this from matching inside bigint or integer, so 'bigint' is left
        // for its own entry and becomes number(19).
        oracleMapping.put(Pattern.compile("\\bint\\b"), "number(10)");
        oracleMapping.put(Pattern.compile("bigint"), "number(19)");
        oracleMapping.put(Pattern.compile("\\bbit\\b"), "number(1)");
        oracleMapping.put(Pattern.compile("text"), "clob");
        TYPE_MAPPINGS.put(DbType.oracle, oracleMapping);
        
        // PostgreSQL和OpenGauss类型映射
        Map<Pattern, String> postgresMapping = new HashMap<>();
        postgresMapping.put(Pattern.compile("datetime"), "timestamp");
        postgresMapping.put(Pattern.compile("getdate\\(\\)"), "current_timestamp");
        postgresMapping.put(Pattern.compile("\\bbit\\b"), "boolean");
        postgresMapping.put(Pattern.compile("uniqueidentifier"), "uuid");
        postgresMapping.put(Pattern.compile("nvarchar"), "varchar");
        postgresMapping.put(Pattern.compile("ntext"), "text");
        TYPE_MAPPINGS.put(DbType.postgresql, postgresMapping);
        // OpenGauss reuses the same map instance as PostgreSQL, so a change to postgresMapping
        // affects both; MySQL and Doris share one the same way.
        TYPE_MAPPINGS.put(DbType.opengauss, postgresMapping);
        
        // MySQL和Doris类型映射
        Map<Pattern, String> mysqlMapping = new HashMap<>();
        mysqlMapping.put(Pattern.compile("getdate\\(\\)"), "current_timestamp");
        mysqlMapping.put(Pattern.compile("nvarchar"), "varchar");
        mysqlMapping.put(Pattern.compile("uniqueidentifier"), "char(36)");
        mysqlMapping.put(Pattern.compile("ntext"), "longtext");
        TYPE_MAPPINGS.put(DbType.mysql, mysqlMapping);
        TYPE_MAPPINGS.put(DbType.doris, mysqlMapping);
        
        // SQL Server类型映射（反向）
        Map<Pattern, String> sqlServerMapping = new HashMap<>();
        // The word boundaries keep "current_timestamp" whole for its own entry below.
        sqlServerMapping.put(Pattern.compile("\\btimestamp\\b"), "datetime");
        sqlServerMapping.put(Pattern.compile("sysdate"), "getdate()");
        sqlServerMapping.put(Pattern.compile("current_timestamp"), "getdate()");
        sqlServerMapping.put(Pattern.compile("varchar2"), "nvarchar");
        sqlServerMapping.put(Pattern.compile("clob"), "ntext");
        sqlServerMapping.put(Pattern.compile("boolean"), "bit");
        TYPE_MAPPINGS.put(DbType.sqlserver, sqlServerMapping);
        
        // 达梦数据库映射
        Map<Pattern, String> dmMapping = new HashMap<>(oracleMapping);
        // A copy of the Oracle map taken at this point, so dm starts with the same rules but later
        // edits to either map do not reach the other.
        TYPE_MAPPINGS.put(DbType.dm, dmMapping);
        
        // ClickHouse类型映射
        Map<Pattern, String> clickhouseMapping = new HashMap<>();
        clickhouseMapping.put(Pattern.compile("datetime"), "DateTime");
        clickhouseMapping.put(Pattern.compile("getdate\\(\\)"), "now()");
        clickhouseMapping.put(Pattern.compile("\\bbit\\b"), "UInt8");
        clickhouseMapping.put(Pattern.compile("\\bint\\b"), "Int32");
        clickhouseMapping.put(Pattern.compile("bigint"), "Int64");
        // Only the type name is replaced and the length suffix stays, e.g. nvarchar(50) becomes
        // String(50).
        clickhouseMapping.put(Pattern.compile("nvarchar|varchar"), "String");
        clickhouseMapping.put(Pattern.compile("ntext|text|clob"), "String");
        TYPE_MAPPINGS.put(DbType.clickhouse, clickhouseMapping);
    }
    
    /**
     * 转换数据类型以适配不同数据库方言
     * @param originalType 原始数据类型
     * @param dbType 数据库类型
     * @return 转换后的数据类型
     */
    public static String convertDataType(String originalType, DbType dbType) {
        // Null and empty input are returned before the DbType lookup, so an unsupported DbType
        // raises no exception for them.
        if (originalType == null || originalType.isEmpty()) {
            return originalType;
        }
        
        // A null or unmapped DbType finds no map and leads to the exception below.
        Map<Pattern, String> mappings = TYPE_MAPPINGS.get(dbType);
        if (mappings == null) {
            throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
        }
        
        String result = originalType;
        // Each replacement works on the output of the previous one, in HashMap iteration order;
        // matching is case-sensitive, so for Oracle 'varchar(100)' becomes 'varchar2(100)' while
        // 'VARCHAR(100)' comes back unchanged.
        for (Map.Entry<Pattern, String> entry : mappings.entrySet()) {
            result = entry.getKey().matcher(result).replaceAll(entry.getValue());
        }
        
        return result;
    }
    
    /**
     * 根据数据库方言返回表名（考虑大小写转换）
     * @param tableName 原始表名
     * @param dialect 数据库方言
     * @return 适配后的表名
     */
    public static String getTableNameWithCase(String tableName, Dialect dialect) {
        // Oracle-family dialects get upper case, PostgreSQL-family ones lower case, and others
        // keep the name, e.g. t_files becomes T_FILES for Oracle.
        if (dialect.isOracleFamily()) {
            return tableName.toUpperCase();
        } else if (dialect.isPostgresFamily()) {
            return tableName.toLowerCase();
        }
        return tableName;
    }
    
    /**
     * 根据数据库方言返回字段名（考虑大小写转换）
     * @param fieldName 原始字段名
     * @param dialect 数据库方言
     * @return 适配后的字段名
     */
    public static String getFieldNameWithCase(String fieldName, Dialect dialect) {
        // Same case rule as for table names.
        if (dialect.isOracleFamily()) {
            return fieldName.toUpperCase();
        } else if (dialect.isPostgresFamily()) {
            return fieldName.toLowerCase();
        }
        return fieldName;
    }
}
