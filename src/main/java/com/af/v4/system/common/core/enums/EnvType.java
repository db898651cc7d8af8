/*
 * Runtime environments. ApplicationService binds the af.env-type property to one of these.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境：本机开发、开发、测试、生产
 */
public enum EnvType {
    LOCAL, DEV, TEST, PROD
}
