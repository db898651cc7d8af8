/*
 * Business categories that an @Log annotation can tag an operation with.
 */
package com.af.v4.system.common.log.enums;

/**
 * 操作日志的业务类型
 */
public enum BusinessType {
    OTHER, IMPORT, LOGIC
}
