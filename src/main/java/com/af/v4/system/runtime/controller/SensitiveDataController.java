/*
 * Exposes two admin-only POST endpoints under /sensitive that turn substitution-cipher text back
 * into plain text, and sends an audit record for each attempt through the remote logic service.
 * decrypt returns the plain text directly. query wraps the cipher text in a one-entry map keyed by
 * the requested field name, lets decryptSensitiveFields add a "decrypted" entry, and returns the
 * whole map. Both endpoints call logOperation after success and again in their catch blocks, so
 * failed attempts are audited too. logOperation catches its own exceptions, so a failing audit
 * call does not change the response.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.web.domain.AjaxResult;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;
import com.af.v4.system.common.security.utils.SecurityUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sensitive")
public class SensitiveDataController {

    @Autowired
    private LogicService logicService;

    /**
     * 敏感数据解密接口
     *
     * @param request 包含密文数据的请求对象
     * @return 解密后的数据
     */
    @PostMapping("/decrypt")
    @Log(title = "敏感数据解密", businessType = BusinessType.OTHER)
    public AjaxResult decrypt(@RequestBody Map<String, String> request) {


        try {
            // 检查超级管理员权限
            if (!SecurityUtils.isAdmin(SecurityUtils.getUserId())) {
                return AjaxResult.error(HttpStatus.FORBIDDEN.value(), "无权限执行解密操作");
            }

            String cipherText = request.get("cipherText");
            // A missing or empty cipherText is rejected without decrypting or auditing.
            if (cipherText == null || cipherText.isEmpty()) {
                return AjaxResult.error("密文数据不能为空");
            }

            // 直接调用SubstitutionCipherUtil的解密方法

            String plainText = SubstitutionCipherUtil.decrypt(cipherText);
            // The response body is a single-entry map, for example {"plainText": "..."}.
            Map<String, String> result = new HashMap<>();
            result.put("plainText", plainText);

            // 记录操作日志
            logOperation(cipherText, "t_user_sensitive_crypto", "解密字段");

            return AjaxResult.success(result);
        } catch (Exception e) {

            // The request is null-checked here because a null body makes request.get above throw,
            // and that exception lands in this block.
            String cipherText = (request != null) ? request.get("cipherText") : null;
            // 记录错误日志
            logOperation(cipherText, "t_user_sensitive_crypto", "解密字段");
            // The exception message is passed through to the caller inside the error text.
            return AjaxResult.error("解密失败: " + e.getMessage());

        }
    }

    /**
     * 敏感数据查询接口
     *
     * @param data 查询参数
     * @return 查询结果
     */
    @PostMapping("/query")
    @Log(title = "敏感数据查询", businessType = BusinessType.OTHER)
    public AjaxResult query(@RequestBody Map<String, Object> data) {
        // Declared outside the try so the catch block can still read the caller's parameters.
        Map<String, Object> params = null;
        try {
            // 检查超级管理员权限
            if (!SecurityUtils.isAdmin(SecurityUtils.getUserId())) {
                return AjaxResult.error(HttpStatus.FORBIDDEN.value(), "无权限执行解密操作");
            }

            // 校验参数
            if (data == null || data.isEmpty()) {
                return AjaxResult.error("查询参数不能为空");
            }

            // 获取基本参数
            params = data;

            // 获取要记录的表名和操作的field字段信息
             String cipherData = (params.get("cipherText") != null) ? params.get("cipherText").toString() : null;
             // A missing tableName is logged as an empty string, and a missing field falls back to
             // a fixed placeholder label used as the map key.
             String operateTable=  (params.get("tableName") != null) ? params.get("tableName").toString() : "";
            String operateField= (params.get("field") != null) ? params.get("field").toString() : "敏感字段";
            Map<String, String> dataMap = new HashMap<>();
            // For {"field":"phone","cipherText":"X"}, dataMap starts as {"phone":"X"} and gains a
            // "decrypted" entry after the next call. A missing cipherText maps the field to null.
            dataMap.put(operateField, cipherData);

            // 对字段值进行解密
            decryptSensitiveFields(dataMap);

            // 记录操作日志
            logOperation(cipherData, operateTable, operateField);

            // The result carries both the original cipher entry and the "decrypted" entry.
            return AjaxResult.success(dataMap);
        } catch (Exception e) {

            String cipherData = (params != null && params.get("cipherText") != null) ? params.get("cipherText").toString() : null;
            // 记录错误日志
            logOperation(cipherData, "t_user_sensitive_crypto", String.valueOf(params.get("field")));
            return AjaxResult.error("查询失败: " + e.getMessage());
        }
    }

    /**
     * 对查询结果中的敏感字段进行解密
     *
     * @param dataMap 查询结果中的数据
     */
    private void decryptSensitiveFields(Map<String, String> dataMap) {
        // A null map is ignored, leaving nothing to decrypt.
        if (dataMap == null) {
            return;
        }

        // 遍历结果中的所有字段
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            // A value that fails to decrypt is only printed to stderr. No "decrypted" entry is
            // written for it, and the query still reports success.
            try {
                // 对每个字段值进行解密
                String decryptedValue = SubstitutionCipherUtil.decrypt(entry.getValue());
                // 解密结果放入 decrypted 字段
                dataMap.put("decrypted", decryptedValue);
            } catch (Exception e) {
                // 如果解密失败，记录日志但不中断处理
                System.err.println("解密字段" + entry.getKey() + "失败: " + e.getMessage());
            }
        }
    }

    /**
     * 远程调用sensitiveDataQuery方法
     *
     * @param params 查询参数
     * @return 查询结果
     */
    private Map<String, Object> callRemoteSensitiveDataQuery(Map<String, Object> params) {
        // 添加操作者信息到参数中
        Map<String, Object> callParams = new HashMap<>(params);
        // Works on a copy of params, so the caller's map is left unchanged, and adds the current
        // operator's id and name before the remote "sensitiveDataQuery" call.
        callParams.put("operatorId", String.valueOf(SecurityUtils.getUserId()));
        callParams.put("operatorName", SecurityUtils.getUsername());
        return (Map<String, Object>) logicService.remoteRun("af-system", "sensitiveDataQuery", (JSONObject) callParams);
    }

    /**
     * 记录操作日志
     *
     * @param cipherData      输入的密文数据
     * @param operateTable    本次操作的表名
     * @param operateFields   操作的字段（解密字段名、SQL语句或查询条件）
     */
    private void logOperation(String cipherData, String operateTable, String operateFields) {
        try {
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("f_operator_id", String.valueOf(SecurityUtils.getUserId()));
            logParams.put("f_operator_name", SecurityUtils.getUsername());
            logParams.put("f_cipher_data", cipherData);
            logParams.put("f_operate_table", operateTable);
            logParams.put("f_operate_fields", operateFields);
            // 添加当前操作时间
             LocalDateTime now = LocalDateTime.now();
             // The time is the server's local date-time as an ISO-8601 string with no zone.
             logParams.put("f_operator_time", now.toString());

            //添加模块名字段
             logParams.put("f_module_name", "af-system");

            // 远程调用记录审计日志的接口

            // 将Map<String, Object>转换为JSONObject
            JSONObject logParamsJson = new JSONObject(logParams);
            // Sent as a JSONObject to the "recordAuditLog" logic in af-system. Any failure falls
            // to the catch below.
            logicService.remoteRun("af-system", "recordAuditLog", logParamsJson);
        } catch (Exception e) {
            // 记录日志失败不影响主流程
            System.err.println("记录操作日志失败: " + e.getMessage());
        }
    }
}
