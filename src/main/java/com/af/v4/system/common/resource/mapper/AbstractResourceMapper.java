/*
 * Indexes resources by alias from every copy of a registry JSON file found on the classpath,
 * building each entry through the subclass's newResource during construction. getResource can
 * throw or return null for an unknown alias. Each CommonResource reads its source file from the
 * classpath on demand and does not keep it.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 资源映射：各类资源以别名登记在注册文件中，每个类路径根下的同名注册文件都会读取
 */
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {

    /**
     * Filled once in the constructor; getAllMap returns this same map, not a copy.
     */
    private final Map<String, T> resources = new HashMap<>();

    protected AbstractResourceMapper(ResourcePatternResolver resolver, String registryFile) {
        try {
            // classpath* finds the registry in every jar and directory. When an alias appears in
            // more than one, the copy read last wins, in the order the resolver returns them.
            for (Resource registry : resolver.getResources("classpath*:" + registryFile)) {
                JSONObject entries = new JSONObject(registry.getContentAsString(StandardCharsets.UTF_8));
                for (String alias : entries.keySet()) {
                    // newResource is called from this superclass constructor, before subclass
                    // fields are initialised, so implementations should use only their arguments.
                    resources.put(alias, newResource(alias, entries.getJSONObject(alias), resolver));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract T newResource(String alias, JSONObject config, ResourcePatternResolver resolver);

    public abstract String getResType();

    public abstract boolean isSupportCompile();

    public Map<String, T> getAllMap() {
        return resources;
    }

    public T getResource(String alias) {
        return getResource(alias, true, false);
    }

    /**
     * @param throwIfAbsent 别名未登记时，true 抛出 ServiceException，false 返回 null
     * @param loadSource    true 时立即读取源文件，文件不存在则在此失败
     */
    public T getResource(String alias, boolean throwIfAbsent, boolean loadSource) {
        T resource = resources.get(alias);
        if (resource == null) {
            if (throwIfAbsent) {
                throw new ServiceException(getResType() + "资源[" + alias + "]不存在");
            }
            return null;
        }
        if (loadSource) {
            // The text read here is thrown away; the call only makes an unreadable file fail now
            // rather than later.
            resource.getSource();
        }
        return resource;
    }

    public static class CommonResource {

        private final String alias;
        private final String path;
        private final ResourcePatternResolver resolver;

        public CommonResource(String alias, String path, ResourcePatternResolver resolver) {
            this.alias = alias;
            this.path = path;
            this.resolver = resolver;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        /**
         * 从类路径读取源文件，文件不存在时抛出 ServiceException
         */
        public String getSource() {
            try {
                // Each call rereads the file. path is relative to the classpath root.
                return resolver.getResource("classpath:" + path).getContentAsString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ServiceException("资源文件[" + alias + "]读取失败：" + path);
            }
        }
    }
}
