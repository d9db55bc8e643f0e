/*
 * Holds one row of the change report produced by comparing two objects. A row is filled through
 * the eight-argument constructor, whose parameters follow the field order. Only the key, the JSON
 * of an added row and the change type have setters, so the field name, label and both values stay
 * fixed once built.
 */
package com.lc.ibps.base.framework.data.logger.entity;

/**
 * 数据比较的变更结果
 *
 */
public class CompareChangeResult {

    // 变更数据的主键值
    private Object changeId;
    // 变更的字段名
    private String changeField;
    // 变更字段的中文名称
    private String changeFieldChinese;
    // 旧值
    private Object changeFieldOldValue;
    // 新值
    private Object changeFieldNewValue;
    // 新增模型的JSON
    private String addNewModel;
    // 变更类型：新增/编辑/删除
    private String changeType;
    // 子表名称
    private String childTabName;

    public CompareChangeResult() {
    }

    /**
     * Old and new values are both Object, so swapping those two arguments still compiles and
     * silently inverts the reported change.
     */
    public CompareChangeResult(Object changeId, String changeField, String changeFieldChinese, Object changeFieldOldValue, Object changeFieldNewValue, String addNewModel, String changeType, String childTabName) {
        this.changeId = changeId;
        this.changeField = changeField;
        this.changeFieldChinese = changeFieldChinese;
        this.changeFieldOldValue = changeFieldOldValue;
        this.changeFieldNewValue = changeFieldNewValue;
        this.addNewModel = addNewModel;
        this.changeType = changeType;
        this.childTabName = childTabName;
    }

    public Object getChangeId() {
        return changeId;
    }

    public void setChangeId(Object changeId) {
        this.changeId = changeId;
    }

    public String getChangeField() {
        return changeField;
    }

    public String getChangeFieldChinese() {
        return changeFieldChinese;
    }

    public Object getChangeFieldOldValue() {
        return changeFieldOldValue;
    }

    public Object getChangeFieldNewValue() {
        return changeFieldNewValue;
    }

    public String getAddNewModel() {
        return addNewModel;
    }

    public void setAddNewModel(String addNewModel) {
        this.addNewModel = addNewModel;
    }

    public String getChangeType() {
        return changeType;
    }

    /**
     * In the tests the type is 新增, 编辑 or 删除, and updateData rewrites it; for example, an edit to
     * null becomes 删除.
     */
    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChildTabName() {
        return childTabName;
    }
}
