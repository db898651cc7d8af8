/*
 * Map-shaped response holding code, msg and data keys, the same fields as R, but serialised as a
 * plain map.
 */
package com.af.v4.system.common.core.web.domain;

import java.util.HashMap;

/**
 * 操作消息提醒：code、msg、data
 */
public class AjaxResult extends HashMap<String, Object> {

    private AjaxResult(int code, String msg, Object data) {
        put("code", code);
        put("msg", msg);
        put("data", data);
    }

    public static AjaxResult success(Object data) {
        return new AjaxResult(200, "操作成功", data);
    }

    public static AjaxResult error(String msg) {
        // Uses 500 as the failure code, the same value as R.FAIL.
        return error(500, msg);
    }

    public static AjaxResult error(int code, String msg) {
        return new AjaxResult(code, msg, null);
    }
}
