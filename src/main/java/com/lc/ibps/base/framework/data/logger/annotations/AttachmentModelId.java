/*
 * Retained at runtime so reflection can read its value; in the tests, lists whose elements carry
 * it are matched row by row on that key.
 */
package com.lc.ibps.base.framework.data.logger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 附件（子表）模型的主键字段名
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AttachmentModelId {

    String value();
}
