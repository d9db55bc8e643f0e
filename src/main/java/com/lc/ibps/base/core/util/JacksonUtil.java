/*
 * Supplies Jackson ObjectMapper instances for JSON work; nothing is cached, so each mapper starts
 * with default settings.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 *
 */
public class JacksonUtil {

    /**
     * 每次调用返回新的ObjectMapper，调用方对它的设置不影响其他调用
     *
     * @return
     */
    public static ObjectMapper mapper() {
        return new ObjectMapper();
    }
}
