/*
 * Routes JDBC connections among the named data sources bound from af.datasource, choosing one per
 * thread from a thread-local name that starts as master. The constructor builds each pool and
 * records its DbType from the URL. withDataSource switches the name around a task, and getDbType
 * and getJdbcTemplate work from the current routing.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.enums.DbType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 多数据源：af.datasource 下按名称配置，master 为默认数据源；当前线程用哪个由 withDataSource 决定
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {

    public static final String MASTER = "master";

    /**
     * Each thread starts on master. determineCurrentLookupKey reads this value whenever a
     * connection is fetched.
     */
    private static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> MASTER);
    private static final Map<String, DbType> DB_TYPES = new HashMap<>();
    private static DynamicDataSource instance;

    public DynamicDataSource(Environment environment) {
        Map<String, DataSourceProperties> configs = Binder.get(environment)
                .bind("af.datasource", Bindable.mapOf(String.class, DataSourceProperties.class)).get();
        Map<Object, Object> targets = new HashMap<>();
        configs.forEach((name, properties) -> {
            targets.put(name, properties.initializeDataSourceBuilder().build());
            // The protocol is the text after the first colon, so jdbc:postgresql:... gives
            // postgresql. mariadb maps to mysql. Any other name not in DbType makes valueOf throw,
            // and the bean fails to build.
            String protocol = properties.getUrl().split(":")[1];
            DB_TYPES.put(name, "mariadb".equals(protocol) ? DbType.mysql : DbType.valueOf(protocol));
        });
        setTargetDataSources(targets);
        setDefaultTargetDataSource(targets.get(MASTER));
        // Static handle so getJdbcTemplate can be used by code outside the container; it is null
        // until this bean is built.
        instance = this;
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }

    /**
     * 在指定数据源上执行，结束后恢复原数据源
     */
    public static void withDataSource(String name, Runnable work) {
        // Saves the previous name and restores it in finally, so nested calls unwind correctly
        // even when the work throws.
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            work.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * 当前数据源的数据库类型
     */
    public static DbType getDbType() {
        return DB_TYPES.get(CURRENT.get());
    }

    /**
     * 操作当前数据源的 JdbcTemplate，供不由容器创建的类使用
     */
    public static JdbcTemplate getJdbcTemplate() {
        return new JdbcTemplate(instance);
    }
}
