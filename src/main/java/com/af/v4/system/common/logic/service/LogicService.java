/*
 * Runs named Logic scripts. The source comes from LogicMapper, is parsed by Program, and runs with
 * the params plus an entity binding to EntityService. String params are parsed as JSON first, and
 * runAsync makes the same call on the common fork-join pool. remoteRun posts the params to another
 * service's /logic endpoint and parses the reply as JSON.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * 运行 Logic；logic 中可用 data（调用参数）和 entity（EntityService）
 */
@Service
public class LogicService {

    private final LogicMapper logicMapper;
    private final EntityService entityService;
    private final Environment environment;
    /**
     * One RestClient, built with default settings and reused by every remoteRun call.
     */
    private final RestClient restClient = RestClient.create();

    public LogicService(LogicMapper logicMapper, EntityService entityService, Environment environment) {
        this.logicMapper = logicMapper;
        this.entityService = entityService;
        this.environment = environment;
    }

    public Object run(String logicName, String params) {
        return run(logicName, new JSONObject(params));
    }

    public Object run(String logicName, JSONObject params) {
        // getResource throws ServiceException for an unregistered name, and getSource does the
        // same for an unreadable file. The source is reread and reparsed on every run.
        String source = logicMapper.getResource(logicName).getSource();
        return new Program(source).run(params, Map.of("entity", entityService));
    }

    public CompletableFuture<Object> runAsync(String logicName, String params) {
        // Exceptions reach the caller through the future, not on the calling thread. Plain
        // ThreadLocal state, such as the DynamicDataSource selection, is not carried over to the
        // pool thread.
        return CompletableFuture.supplyAsync(() -> run(logicName, params));
    }

    /**
     * 调用其他服务的 Logic：POST 到 af.remote.{服务名} 配置的地址下的 /logic/{logicName}
     */
    public Object remoteRun(String serviceName, String logicName, JSONObject params) {
        String baseUrl = environment.getProperty("af.remote." + serviceName);
        if (baseUrl == null) {
            throw new ServiceException("未配置服务[" + serviceName + "]的地址");
        }
        // The URL is the configured base, then /logic/, then the name, joined with no slash
        // handling, so a base that ends in / gives a double slash.
        String body = restClient.post().uri(baseUrl + "/logic/" + logicName)
                .contentType(MediaType.APPLICATION_JSON)
                .body(params.toString())
                .retrieve()
                .body(String.class);
        // The reply must be a JSON object; an array or a non-JSON body makes the JSONObject
        // constructor throw.
        return new JSONObject(body);
    }
}
