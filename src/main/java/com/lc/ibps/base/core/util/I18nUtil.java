/*
 * Reads messages by key from the messages resource bundle, which is loaded once at class
 * initialization; getString throws MissingResourceException for an unknown key.
 */
package com.lc.ibps.base.core.util;

import java.util.ResourceBundle;

/**
 * 国际化消息，取自 messages.properties
 *
 */
public class I18nUtil {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    /**
     * 获取key对应的消息
     *
     * @param key
     * @return
     */
    public static String getMessage(String key) {
        return bundle.getString(key);
    }
}
