/*
 * Runs named logic scripts over HTTP under /logic, either synchronously or fire-and-forget, with
 * /openapi variants that carry the @OpenApi marker. getRequestParams merges the request body and
 * query string into one JSON parameter string. Synchronous calls then go through runMain, which
 * reads the LogicMapper resource for cache settings, uses Redis for cached results and a per-key
 * lock, and falls back to a demote logic when the lock times out. buildResponse applies any
 * headers the logic requested and shapes the result into an R envelope, unless the resource is a
 * callback API.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.exception.LockTimeoutException;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.runtime.annotation.OpenApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/logic")
public class LogicController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);

    /**
     * These keys are what the controller looks for in logic results. A result holding both header
     * and content is treated as an envelope, and non-structured values are wrapped under value.
     */
    private static final String RESPONSE_HEADER = "header";
    private static final String RESPONSE_CONTENT = "content";
    private static final String RESPONSE_VALUE = "value";

    private final LogicService logicService;
    private final LogicMapper logicMapper;
    private final RedisService redisService;

    public LogicController(LogicService logicService,
                           LogicMapper logicMapper,
                           RedisService redisService) {
        this.logicService = logicService;
        this.logicMapper = logicMapper;
        this.redisService = redisService;
    }

    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = {"{logicName}"}, produces = "application/json")
    public Object run(@PathVariable("logicName") String logicName,
                      @RequestBody(required = false) String values,
                      HttpServletResponse response, HttpServletRequest request) {
        String params = getRequestParams(values, request);
        return runMain(logicName, params, request, response);
    }

    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = "application/json")
    public Object runAsync(@PathVariable("logicName") String logicName,
                           @RequestBody(required = false) String values,
                           HttpServletRequest request) {
        String params = getRequestParams(values, request);
        // The reply is ok as soon as the logic is scheduled. Its outcome reaches only the log, and
        // only when it is non-null.
        logicService.runAsync(logicName, params)
                .whenComplete((o, e) -> {
                    if (o != null) {
                        LOGGER.info("异步调用结果：{}", o);
                    }
                });
        return R.ok("ok");
    }

    @Log(title = "无token调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/{logicName}", produces = "application/json")
    @OpenApi
    public Object runByNoToken(@PathVariable("logicName") String logicName,
                               @RequestBody(required = false) String values,
                               HttpServletResponse response, HttpServletRequest request) {
        // Processing is identical to run; only the path and the @OpenApi marker differ.
        return run(logicName, values, response, request);
    }

    @Log(title = "无token异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/async/{logicName}", produces = "application/json")
    @OpenApi
    public Object runAsyncByNoToken(@PathVariable("logicName") String logicName,
                                    @RequestBody(required = false) String values,
                                    HttpServletRequest request) {
        return runAsync(logicName, values, request);
    }

    /**
     * Builds one JSON string from the body and query string. An empty body gives {}, and the
     * headers are added only when the body is neither empty nor braced.
     */
    private String getRequestParams(String values, HttpServletRequest request) {
        JSONObject paramsJson;

        if (StringUtils.isEmpty(values)) {
            paramsJson = new JSONObject();
        } else if (values.startsWith("{") && values.endsWith("}")) {
            // A body that starts and ends with braces is parsed as JSON. If it is not valid JSON,
            // the JSONObject constructor throws.
            paramsJson = new JSONObject(values);
        } else {
            paramsJson = new JSONObject();
            paramsJson.put("str", values);
            // 将请求头填充到params中
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String temp = headerNames.nextElement();
                    header.put(temp, request.getHeader(temp));
                }

                paramsJson.put("header", header);
            }
        }

        // 将 URL 参数添加到 paramsJson 中
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Query parameters contribute only their first value and never overwrite a body key. For
        // example, body abc with ?x=1&x=2 yields {"str":"abc","header":{...},"x":"1"}.
        parameterMap.forEach((key, value) -> {
            if (value.length > 0 && !paramsJson.has(key)) {
                paramsJson.put(key, value[0]);
            }
        });

        return paramsJson.toString();
    }

    /**
     * 实际运行Logic，包含缓存逻辑
     * <p>
     *     缓存逻辑流程：
     *     1.判断当前logic是否开启数据缓存，未开启则直接运行logic返回结果
     *     2.如果请求参数不是JSON对象，则跳过缓存，直接运行logic返回结果
     *     3.根据自定义缓存字段（或全部请求参数）生成缓存Key，如果Redis缓存中存在数据则返回缓存数据
     *     4.如果没有命中缓存，则获取缓存锁后执行：
     *          1）如果数据缓存时间小于等于0，则直接运行logic返回结果，不进行缓存处理；
     *          2）否则再次检查缓存中数据是否存在，如果存在则直接返回该数据；
     *          3）如果没有数据，则调用logic，结果不为空时保存至缓存中，最后返回logic的执行结果。
     *     5.如果获取锁超时，则查看是否存在降级logic，如果存在，则返回该logic的执行结果，否则抛出异常表示请求冲突。
     * </p>
     * @param logicName Logic名称
     * @param values 请求参数
     * @param request http请求对象
     * @param response http返回对象
     * @return Logic方法的运行结果
     */
    private Object runMain(String logicName, String values, HttpServletRequest request, HttpServletResponse response) {
        String requestId = request.getHeader("X-Request-ID");
        if (requestId != null) {
            LOGGER.info("请求唯一标识：{}", requestId);
        }

        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        // 1.判断当前logic是否开启数据缓存
        boolean isEnableCache = resource.isCache();
        // 如果关闭则直接运行logic,返回结果
        if (!isEnableCache) {
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }

        // 2.判断请求参数是否为JSON对象
        String cacheKeyValue = resource.getCacheKey();
        if (!values.startsWith("{")) {
            LOGGER.warn("Logic[{}}]的请求参数不满足获取自定义缓存Key，已跳过获取缓存", logicName);
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }
        
        JSONObject params = new JSONObject(values);
        String paramsStr;
        // If the configured key field is present, only its value identifies the cache entry, so
        // requests that differ in other fields share one cached result. Otherwise all params are
        // sorted by key through a TreeMap before Base64 encoding, so {"b":1,"a":2} and
        // {"a":2,"b":1} map to the same entry.
        if (Optional.ofNullable(cacheKeyValue).isPresent() && params.has(cacheKeyValue)) {
            paramsStr = params.get(cacheKeyValue).toString();
        } else {
            paramsStr = ConvertTools.base64Encode(new TreeMap<>(params.toMap()).toString().getBytes(StandardCharsets.UTF_8));
        }
        // 3.判断Redis中缓存中是否存在数据
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
        // A cached value goes through buildResponse just like a fresh result, so headers and
        // wrapping apply the same way.
        Object cacheResult = redisService.get(cacheKey);
        if (cacheResult != null) {
            LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
            return buildResponse(logicName, cacheResult, response);
        }

        // 4.没有命中缓存，获取缓存锁后运行
        try {
            long cacheTime = resource.getTime();
            // The lock is keyed by the cache key, so only concurrent calls with the same
            // parameters wait on each other. The second argument is 0 when caching time is
            // non-positive and 60 otherwise, with 300 as the third, as RedisService.lock
            // interprets them.
            Object result = redisService.lock(cacheKey, cacheTime <= 0 ? 0 : 60, 300, () -> {
                // With a non-positive time the lock only serializes identical calls, and nothing
                // is cached.
                if (cacheTime <= 0) {
                    return logicService.run(logicName, values);
                }
                // The entry is checked again under the lock, because another request may have
                // filled it while this one waited.
                Object newCacheResult = redisService.get(cacheKey);
                if (newCacheResult != null) {
                    LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
                    return newCacheResult;
                }

                newCacheResult = logicService.run(logicName, values);
                // Null results are not cached, so the next identical call runs the logic again.
                if (newCacheResult != null) {
                    redisService.set(cacheKey, newCacheResult, cacheTime);
                    LOGGER.info("Logic[{}]缓存成功，存活时间：{}秒", logicName, cacheTime);
                }
                return newCacheResult;
            });
            return buildResponse(logicName, result, response);
        } catch (LockTimeoutException e) {
            // 5.获取锁超时，尝试调用降级logic
            String demoteLogicName = resource.getDemoteLogicName();
            if (demoteLogicName != null) {
                // The demote logic gets the same parameters, and its result is shaped under the
                // original logic's resource settings.
                return buildResponse(logicName, logicService.run(demoteLogicName, values), response);
            } else {
                // Without a demote logic, the lock timeout surfaces as a ServiceException carrying
                // HTTP 409 Conflict.
                throw new ServiceException("重复请求", HttpStatus.CONFLICT.value());
            }

        }
    }

    private Object buildResponse(String logicName, Object runResult, HttpServletResponse response) {
        // An envelope copies each header entry onto the servlet response and continues with its
        // content alone. For example, {"header":{"X-A":1},"content":{...}} sets X-A to 1 and keeps
        // the inner content.
        if (runResult instanceof JSONObject object
                && object.has(RESPONSE_HEADER)
                && object.has(RESPONSE_CONTENT)) {
            // 获取响应头
            JSONObject paramHeader = object.getJSONObject(RESPONSE_HEADER);
            for (String key : paramHeader.keySet()) {
                response.setHeader(key, String.valueOf(paramHeader.get(key)));
            }
            // 转换返回对象
            runResult = object.get(RESPONSE_CONTENT);
        }

        // 通用类型转换
        Object result;
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        // JSON types become a plain Map or List. A scalar such as 5 becomes {"value":5}, unless
        // the resource is a callback API, which keeps it raw.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else if (runResult == null) {
            result = null;
        } else if (resource.isCallbackApi()) {
            result = runResult;
        } else {
            Map<String, Object> map = new HashMap<>(1);
            map.put(RESPONSE_VALUE, runResult);
            result = map;
        }

        // 回调接口式的不进行统一包装
        if (resource.isCallbackApi()) {
            return result;
        }

        // 统一包装
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            // A map carrying status is unwrapped. Status 200 with data yields R.ok of the data
            // alone. Any other status with msg yields R.fail, so {"status":500,"msg":"x"} gives
            // R.fail("500","x"). Status is compared as text, so the number 200 and the string
            // "200" both match.
            String status = map.get("status").toString();
            if (status.equals("200") && map.containsKey("data")) {
                return R.ok(map.get("data"));
            } else if (!status.equals("200") && map.containsKey("msg")) {
                return R.fail(status, (String) map.get("msg"));
            }
        }
        // A map whose status lacks the matching data or msg, and every other result, is wrapped
        // whole in R.ok.
        return R.ok(result);
    }
}
