/*
 * Compares two beans of the same class property by property through JavaBeans introspection and
 * reports each difference as a CompareChangeResult labelled 新增, 编辑 or 删除. Field annotations
 * control the comparison: some properties are skipped, a display label is chosen, and list
 * properties whose elements carry @AttachmentModelId are compared element by element. For those
 * lists, compareEntity hands off to commonCompare, which matches elements by key and sends them to
 * updateData, addData or deleteData; updateData calls compareEntity again for nested lists. Dates
 * are compared at day precision. Reflection failures surface as RuntimeExceptions, often with
 * localized messages.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.data.logger.annotations.AttachmentModelId;
import com.lc.ibps.base.framework.data.logger.annotations.ChangeTime;
import com.lc.ibps.base.framework.data.logger.annotations.ChildTabName;
import com.lc.ibps.base.framework.data.logger.annotations.FieldChinese;
import com.lc.ibps.base.framework.data.logger.annotations.IgnoreField;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;

import io.swagger.annotations.ApiModelProperty;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于对比两个数据的不同
 *
 */
public class DataLogUtil {

    /**
     * Used for the debug output in getChangeTime and the error output in getField.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataLogUtil.class);

    /**
     * 获取要记录日志实体类的主键值
     *
     * @param unique 唯一值字段
     * @param object 要记录日志的实体
     * @return
     */
    public static Object getPrimaryValue(String unique, Object object) {
        // A null entity yields the empty string rather than null.
        if (Objects.isNull(object)) {
            return "";
        } else {
            try {
                Class<?> clazz = object.getClass();
                // The getter name is "get" plus the capitalized unique name; for example, unique
                // "id" resolves getId(). getMethod finds only public methods.
                Method getId = clazz.getMethod("get" + firstWordsToUpperCase(unique));
                return getId.invoke(object);

            } catch (Exception e) {
                // A missing getter becomes the localized "check the fields" error; any other
                // failure, such as an exception thrown inside the getter, is rethrown wrapped.
                if (e instanceof NoSuchMethodException) {
                    throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.checkTheFieldsAndReenter"));
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 比较实体
     *
     * @param unique
     * @param oldObject 原对象
     * @param newObject 新对象
     * @return
     */
    public static List<CompareChangeResult> compareEntity(String unique, Object oldObject, Object newObject, Boolean isCompareAttachment) {
        List<CompareChangeResult> results = new ArrayList<>();
        // A new formatter is made on each call, so the static method shares no SimpleDateFormat
        // across threads. Dates are cut to yyyy-MM-dd, so two Date values on the same day with
        // different times compare equal and produce no record.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Both objects must have exactly the same runtime class, so a subclass instance is
            // rejected. This exception is caught by the handler below and rethrown wrapped in
            // another RuntimeException.
            if (oldObject.getClass() != newObject.getClass()) {
                throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.cannotCompare"));
            }

            Class<?> clazz = oldObject.getClass();

            // This lookup runs before the loop, so a wrong unique name fails at once even when no
            // property differs. Its value, read from newObject, becomes the change id of every
            // record built directly in this method.
            Method getId = clazz.getMethod("get" + firstWordsToUpperCase(unique));

            // Passing Object.class as the stop class leaves out the "class" property that comes
            // from getClass(). Properties inherited from superclasses are still included.
            PropertyDescriptor[] pds = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();

            for (PropertyDescriptor pd : pds) {

                // 属性的名字
                String name = pd.getName();
                // 判断是否是被忽略的字段
                if (isIgnoreField(oldObject, name)) {
                    continue;
                }

                // 属性的get方法
                Method readMethod = pd.getReadMethod();

                // 旧值
                Object oldValue = readMethod.invoke(oldObject);
                // 新值
                Object newValue = readMethod.invoke(newObject);

                // 两边都是非空列表且元素带@AttachmentModelId时按附件数据逐条比较，否则按整体值比较
                if (isCompareAttachment && (oldValue instanceof List || newValue instanceof List) && CollectionUtils.isNotEmpty((List<?>) oldValue) && CollectionUtils.isNotEmpty((List<?>) newValue)
                        && getAttachModelId(((List<?>) oldValue).get(0).getClass()) != null) {

                    // Only the class of the old list's first element is checked for the key
                    // annotation. An empty or null result adds nothing, and the element-level
                    // records take the place of a single record for the whole list.
                    List<CompareChangeResult> compareRes = compareModel(oldObject, name, (List<?>) oldValue, (List<?>) newValue);

                    if (compareRes == null || compareRes.isEmpty()) {
                        continue;
                    } else {
                        results.addAll(compareRes);
                    }
                } else {
                    // Dates become strings before the null and equality checks. A Date compared
                    // with null therefore still produces a record, with the formatted string as
                    // its value.
                    if (oldValue instanceof Date) {
                        oldValue = dateFormat.format(((Date) oldValue).getTime());
                    }
                    if (newValue instanceof Date) {
                        newValue = dateFormat.format(((Date) newValue).getTime());
                    }
                    // There are three outcomes. Both null is skipped. Only old null gives 新增.
                    // Otherwise, values that differ by equals give 编辑, including when the new
                    // value became null. The label comes from getFieldChinese and the table name
                    // from getChildTabName of the compared class.
                    if (oldValue == null && newValue == null) {
                        continue;
                    } else if (oldValue == null && newValue != null) {
                        CompareChangeResult result = new CompareChangeResult(getId.invoke(newObject), name, getFieldChinese(clazz, name), oldValue, newValue, null, "新增", getChildTabName(clazz));
                        results.add(result);
                    } else if (!oldValue.equals(newValue)) {
                        CompareChangeResult result = new CompareChangeResult(getId.invoke(newObject), name, getFieldChinese(clazz, name), oldValue, newValue, null, "编辑", getChildTabName(clazz));
                        results.add(result);
                    }
                }
            }
        } catch (Exception e) {
            // NoSuchMethodException maps to the localized message; everything else, including the
            // class-mismatch exception, is wrapped as it is.
            if (e instanceof NoSuchMethodException) {
                throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.checkTheFieldsAndReenter"));
            } else {
                throw new RuntimeException(e);
            }
        }

        return results;
    }


    /**
     * 比较附件数据
     */
    public static <T> List<CompareChangeResult> compareModel(T modelObject, String changeField, List<?> oldModels, List<?> newModels) {
        // modelObject and changeField are not read; the call behaves exactly like the two-argument
        // overload.
        return commonCompare(oldModels, newModels);
    }


    /**
     * 比较list中的数据
     */
    private static List<CompareChangeResult> commonCompare(List<?> oldModels, List<?> newModels) {
        // The key getter is taken from the class of the first element of the old list, or of the
        // new list when the old one is empty. All elements of both lists must expose that public
        // getter.
        String methodName = "get" + getAttachModelId((getModelObject(oldModels, newModels).get(0)).getClass());
        List<CompareChangeResult> results = new ArrayList<CompareChangeResult>();
        // Old elements are indexed by key. With a duplicate key, the later old element replaces
        // the earlier one, which is then neither matched nor reported as deleted.
        Map<Object, Object> oldModelMap = new HashMap<>();
        oldModels.forEach(oldModel -> {
            try {
                Method getId = oldModel.getClass().getMethod(methodName);
                oldModelMap.put(getId.invoke(oldModel), oldModel);
            } catch (Exception e) {
                // Any failure while reading a key, including a missing getter, is reported with
                // the primary-key message.
                throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.checkThePrimaryKey"));
            }
        });


        // Trace: old keys [1,2] and new keys [2,3]. Key 2 is found and goes to updateData, key 3
        // is absent and goes to addData, and key 1 is left in the map for deleteData. Records
        // follow the order of the new list, and deletions come last in HashMap iteration order.
        newModels.forEach(newModel -> {
            try {
                Method getId = newModel.getClass().getMethod(methodName);
                Object id = getId.invoke(newModel);
                // 旧数据中有相同主键的按编辑比较，没有的是新增的数据
                if (oldModelMap.containsKey(id)) {
                    List<CompareChangeResult> updateDataResult = updateData(oldModelMap.get(id), newModel);
                    if (updateDataResult != null) {
                        results.addAll(updateDataResult);
                    }
                } else {
                    results.addAll(addData(newModel));
                }
                // Removing the key means a second new element with the same key finds no match and
                // is reported as added.
                oldModelMap.remove(id);
            } catch (Exception e) {
                // Exceptions raised by updateData or addData also end up here and are reported
                // with the primary-key message, without their cause.
                throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.checkThePrimaryKey"));
            }
        });

        // 剩下的旧数据没有被新数据匹配到，是删除的数据
        oldModelMap.values().forEach(oldModel -> {
            // A null result, returned when the element class has no @AttachmentModelId, adds
            // nothing.
            List<CompareChangeResult> deleteDataResult = deleteData(oldModel);
            if (deleteDataResult != null) {
                results.addAll(deleteDataResult);
            }
        });

        return results;
    }

    /**
     * Public entry point for comparing two element lists directly, without a surrounding entity.
     */
    public static List<CompareChangeResult> compareModel(List<?> oldModels, List<?> newModels) {

        return commonCompare(oldModels, newModels);
    }


    //获取两个list中不为空的那个，优先取旧的
    private static List<?> getModelObject(List<?> oldModels, List<?> newModels) {

        // The list implementation classes must match exactly before emptiness is checked; for
        // example, an ArrayList against a LinkedList is rejected.
        if (oldModels.getClass() != newModels.getClass()) {
            throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.cannotCompare"));
        }

        List<?> tempList = null;
        // Throwing when both lists are empty guarantees that the returned list is non-empty, so
        // get(0) in commonCompare cannot fail on an empty list.
        if ((oldModels == null || oldModels.isEmpty()) && (newModels == null || newModels.isEmpty())) {
            throw new RuntimeException(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil.allComparisonObjectsAreEmpty"));
        } else if (oldModels != null && !oldModels.isEmpty()) {
            tempList = oldModels;
        } else {
            tempList = newModels;
        }

        return tempList;
    }

    /**
     * 获取附件主表修改时间字段名字
     *
     * @param modelClazz
     * @return
     */
    private static String getChangeTime(Class<?> modelClazz) {

        // Fields are gathered from the subclass first, then each superclass up to Object. The loop
        // below does not stop at the first annotated field, so the last match wins, meaning a
        // superclass annotation overrides one on the subclass. The result is the trimmed,
        // capitalized value, or null.
        List<Field> fieldList = new ArrayList<>();
        // Comparing the lowercased class name with "java.lang.object" stops the walk before
        // Object's own fields.
        while (modelClazz != null && !modelClazz.getName().toLowerCase().equals("java.lang.object")) {
            fieldList.addAll(Arrays.asList(modelClazz.getDeclaredFields()));
            modelClazz = modelClazz.getSuperclass();
        }
        String changeTime = null;
        for (Field field : fieldList) {
            logger.debug("filed" + field);
            // 判断是否被注解
            if (field.isAnnotationPresent(ChangeTime.class)) {
                logger.debug("有ChangeTime的" + field);
                ChangeTime annotation = field.getAnnotation(ChangeTime.class);
                changeTime = annotation.value().trim();
            }
        }

        return firstWordsToUpperCase(changeTime);
    }


    private static <T> String getFieldGetMethod(T attachmentModel, String changeField) {
        Field declaredField = null;
        Class<?> clazz = attachmentModel.getClass();
        // 获取当前attachment的属性
        while (clazz != null && !clazz.getName().toLowerCase().equals("java.lang.object")) {
            try {
                declaredField = clazz.getDeclaredField(changeField);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                clazz = clazz.getSuperclass();
                continue;
            }
        }

        // 处理当前属性的值
        String id = null;
        // 判断是否被注解
        if (declaredField.isAnnotationPresent(ModelId.class)) {
            ModelId annotation = declaredField.getAnnotation(ModelId.class);
            id = annotation.value().trim();
        }

        return "get" + firstWordsToUpperCase(id);
    }


    /**
     * 比较是更新的数据
     */
    public static <T> List<CompareChangeResult> updateData(T oldModel, T newModel) {

        // The @AttachmentModelId key serves as the unique name, and attachment comparison is
        // switched on, so annotated lists nested inside the element are compared recursively.
        String attachModelId = getAttachModelId(oldModel.getClass());
        List<CompareChangeResult> results = compareEntity(attachModelId, oldModel, newModel, true);


        // Change types are relabelled: old null gives 新增, new null gives 删除, otherwise 编辑. This
        // overrides the 编辑 that compareEntity gives a cleared value. An empty result becomes null,
        // which callers treat as no change.
        if (results != null && !results.isEmpty()) {
            for (CompareChangeResult result : results) {
                if (result.getChangeFieldOldValue() == null) {
                    result.setChangeType("新增");
                } else if (result.getChangeFieldNewValue() == null && result.getChangeFieldOldValue() != null) {
                    result.setChangeType("删除");
                } else {
                    result.setChangeType("编辑");
                }
            }
        } else {
            return null;
        }

        return results;
    }


    /**
     * 比较是添加的数据
     */
    public static <T> List<CompareChangeResult> addData(T newModel) {

        List<CompareChangeResult> results = new ArrayList<>();

        // The whole new element is serialized. Only the JSON and the change type are set on the
        // record.
        String json = toJsonStringWriteNullStringAsEmpty(newModel);
        CompareChangeResult result = new CompareChangeResult();
        result.setAddNewModel(json);
        result.setChangeType("新增");
        results.add(result);
        return results;
    }


    /**
     * 比较的是要删除的数据
     */
    public static <T> List<CompareChangeResult> deleteData(T oldModel) {

        List<CompareChangeResult> results = new ArrayList<>();
        Class<?> modelClazz = oldModel.getClass();
        // Only the element's key and the type 删除 are recorded; without the annotation, null is
        // returned and the caller skips it.
        String id = getAttachModelId(modelClazz);
        try {
            // 模型没有@AttachmentModelId注解时不记录
            if (id == null) {
                return null;
            }
            Method getId = modelClazz.getMethod("get" + firstWordsToUpperCase(id));
            CompareChangeResult result = new CompareChangeResult();
            result.setChangeType("删除");
            result.setChangeId(getId.invoke(oldModel));
            results.add(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return results;
    }


    /**
     * 获取附件模型主键
     *
     * @param modelClazz
     * @return
     */
    private static String getAttachModelId(Class<?> modelClazz) {
        // Uses the same subclass-first walk and last-match precedence as getChangeTime. Example: a
        // field annotated with " fileId " gives "FileId", which callers prefix with "get" to call
        // getFileId().
        String attachModelId = null;
        List<Field> fieldList = new ArrayList<>();
        while (modelClazz != null && !modelClazz.getName().toLowerCase().equals("java.lang.object")) {
            fieldList.addAll(Arrays.asList(modelClazz.getDeclaredFields()));
            modelClazz = modelClazz.getSuperclass();
        }

        for (Field field : fieldList) {
            // 判断是否被注解
            if (field.isAnnotationPresent(AttachmentModelId.class)) {
                AttachmentModelId annotation = field.getAnnotation(AttachmentModelId.class);
                attachModelId = annotation.value().trim();
            }
        }
        return firstWordsToUpperCase(attachModelId);

    }

    /**
     * 获取修改成功后提醒的中文
     *
     * @param clazz
     * @param name
     * @return
     * @throws NoSuchFieldException
     */
    public static String getFieldChinese(Class<?> clazz, String name) throws NoSuchFieldException {
        // 没有同名字段的属性（如派生的get方法）按没有中文注解处理
        Field field = getField(clazz, name);
        // "-1" marks that no label exists; it is also returned when the field carries neither
        // annotation.
        if (field == null) {
            return "-1";
        }
        field.setAccessible(true);

        // ApiModelProperty is checked first, so its value wins when a field carries both
        // annotations.
        if (field.isAnnotationPresent(ApiModelProperty.class)) {
            ApiModelProperty property = field.getAnnotation(ApiModelProperty.class);
            return property.value().trim();
        }


        if (field.isAnnotationPresent(FieldChinese.class)) {
            FieldChinese annotation = field.getAnnotation(FieldChinese.class);
            return annotation.value().trim();
        }
        return "-1";
    }

    /**
     * 获取子表名称
     *
     * @param clazz
     * @return
     * @throws NoSuchFieldException
     */
    public static String getChildTabName(Class<?> clazz) throws NoSuchFieldException {
        // Only ChildTabName on the given class is read; without it, the records carry a null table
        // name.
        if (clazz.isAnnotationPresent(ChildTabName.class)) {
            ChildTabName property = clazz.getAnnotation(ChildTabName.class);
            return property.value().trim();
        }
        return null;
    }

    /**
     * 将第一个字母改为大写
     *
     * @param str
     * @return
     */
    public static String firstWordsToUpperCase(String str) {
        // Null or empty input is returned as it is, so a missing annotation value flows through as
        // null.
        if (str == null || str.isEmpty()) {
            return str;
        }
        char[] charStr = str.toCharArray();
        // Input that already starts with an uppercase letter is returned as an equal new string.
        if (Character.isUpperCase(charStr[0])) {
            return String.valueOf(charStr);
        }
        // Example: "id" becomes "Id"; a leading digit or underscore stays as it is.
        charStr[0] = Character.toUpperCase(charStr[0]);
        return String.valueOf(charStr);
    }


    /**
     * The null-value serializer is set on the provider of the mapper from JacksonUtil.mapper()
     * before each write. Null properties are written as "" instead of null; for example, a null
     * name is written as "name":"".
     */
    private static String toJsonStringWriteNullStringAsEmpty(Object target) {
        try {
            ObjectMapper objectMapper = JacksonUtil.mapper();
            objectMapper.getSerializerProvider().setNullValueSerializer(new JsonSerializer<Object>() {
                public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                    jsonGenerator.writeString("");
                }
            });
            return objectMapper.writeValueAsString(target);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 判断字段是否带有IgnoreField注解而不参与比较
     *
     * @param oldObject
     * @param name
     * @return
     * @throws NoSuchFieldException
     */
    private static Boolean isIgnoreField(Object oldObject, String name) throws NoSuchFieldException {
        // 没有同名字段的属性（如派生的get方法）无法带注解，照常参与比较
        Field field = getField(oldObject.getClass(), name);
        // The field is looked up on oldObject's class; compareEntity has already required
        // newObject to share that class.
        if (field == null) {
            return false;
        }
        field.setAccessible(true);
        if (field.isAnnotationPresent(IgnoreField.class)) {
            return true;
        }
        return false;
    }

    /**
     * 通过name反射得到相应的字段;主要解决父类的字段不能取到
     *
     * @param clazz
     * @param name
     * @return
     */
    private static Field getField(Class<?> clazz, String name) {
        Field field = null;
        // The walk starts at the most-derived class and stops at the first match, so a subclass
        // field hides a superclass field with the same name. Each class that lacks the field logs
        // an error, and null is returned when no class declares it.
        while (clazz != null && !clazz.getName().toLowerCase().equals("java.lang.object")) {
            try {
                field = clazz.getDeclaredField(name);
                break;
            } catch (Exception e) {
                logger.error("根据传来的name没找到对应的字段");
                clazz = clazz.getSuperclass();
                continue;
            }
        }
        return field;
    }

}
