/*
 * Exercises DataLogUtil with two fixtures: Order, a parent with labelled, plain, ignored, date,
 * derived and list properties, and Line, a keyed child row. describe flattens each result list
 * into sorted pipe-joined strings, so each test checks a whole report in one assertion whatever
 * order the results come in. The expected rows fix which fields are compared, how labels fall
 * back, how child rows match by key and which bundle message each bad input raises.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.data.logger.annotations.AttachmentModelId;
import com.lc.ibps.base.framework.data.logger.annotations.ChildTabName;
import com.lc.ibps.base.framework.data.logger.annotations.FieldChinese;
import com.lc.ibps.base.framework.data.logger.annotations.IgnoreField;
import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;

import io.swagger.annotations.ApiModelProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DataLogUtilTest {

    public static class Order {
        private String id;
        /**
         * Has two labels; the tests expect the ApiModelProperty text 订单名称, not 名称.
         */
        @ApiModelProperty("订单名称")
        @FieldChinese("名称")
        private String name;
        @FieldChinese("数量")
        private Integer amount;
        private String remark;
        /**
         * The edit test gives it x and then y, yet expects no memo row, since the field is
         * skipped.
         */
        @IgnoreField
        private String memo;
        private Date createTime;
        private List<Line> lines;
        /**
         * The constructor leaves it null; the child-row test assigns it directly.
         */
        private List<String> tags;

        Order(String id, String name, Integer amount, String remark, String memo, Date createTime, List<Line> lines) {
            this.id = id;
            this.name = name;
            this.amount = amount;
            this.remark = remark;
            this.memo = memo;
            this.createTime = createTime;
            this.lines = lines;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public Integer getAmount() { return amount; }
        public String getRemark() { return remark; }
        public String getMemo() { return memo; }
        public Date getCreateTime() { return createTime; }
        public List<Line> getLines() { return lines; }
        public List<String> getTags() { return tags; }
        // 没有同名字段的派生属性
        public String getNumber() { return "NO." + id; }
    }

    @ChildTabName("订单明细")
    public static class Line {
        /**
         * Row key: comparing old L1,L2 against new L1,L3 gives an edit for L1, a delete for L2 and
         * an add for L3.
         */
        @AttachmentModelId("lineId")
        private String lineId;
        @FieldChinese("品名")
        private String item;

        Line(String lineId, String item) {
            this.lineId = lineId;
            this.item = item;
        }

        public String getLineId() { return lineId; }
        public String getItem() { return item; }
    }

    private static List<Line> lines(Line... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    // 按 类型|主键|字段|中文|旧值|新值|JSON|子表 写出结果，便于整体断言
    private static List<String> describe(List<CompareChangeResult> results) {
        List<String> rows = new ArrayList<>();
        for (CompareChangeResult r : results) {
            rows.add(r.getChangeType() + "|" + r.getChangeId() + "|" + r.getChangeField() + "|" + r.getChangeFieldChinese() + "|"
                    + r.getChangeFieldOldValue() + "|" + r.getChangeFieldNewValue() + "|" + r.getAddNewModel() + "|" + r.getChildTabName());
        }
        // Sorting makes the assertions independent of result order, so the expected lists are
        // written in sorted order; null fields print as null.
        rows.sort(null);
        return rows;
    }

    private static void assertFailsWith(String key, Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which is not a RuntimeException, so a call that does not
            // throw escapes the catch and the test fails.
            fail("expected " + key);
        } catch (RuntimeException e) {
            // compareEntity wraps its own message as "java.lang.RuntimeException: 消息"
            assertTrue(e.getMessage(), e.getMessage().endsWith(I18nUtil.getMessage("com.lc.ibps.util.OperationLogUtil." + key)));
        }
    }

    @Test
    public void getPrimaryValueReadsTheKeyByFieldName() {
        // The key is read by field name; a null model gives an empty string.
        assertEquals("O1", DataLogUtil.getPrimaryValue("id", new Order("O1", null, null, null, null, null, null)));
        assertEquals("", DataLogUtil.getPrimaryValue("id", null));
    }

    @Test
    public void compareEntityReportsEditedAndAddedFields() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Amount going from null to 3 is a 新增 row; id, name, remark and the derived number are
        // edits; memo is ignored and createTime, twelve hours apart, gives no row; every row
        // carries the new key O2, and unlabelled fields get -1.
        Order oldOrder = new Order("O1", "笔", null, "a", "x", f.parse("2026-01-02 08:00"), null);
        Order newOrder = new Order("O2", "铅笔", 3, "b", "y", f.parse("2026-01-02 20:00"), null);

        assertEquals(Arrays.asList(
                "新增|O2|amount|数量|null|3|null|null",
                "编辑|O2|id|-1|O1|O2|null|null",
                "编辑|O2|name|订单名称|笔|铅笔|null|null",
                "编辑|O2|number|-1|NO.O1|NO.O2|null|null",
                "编辑|O2|remark|-1|a|b|null|null"),
                describe(DataLogUtil.compareEntity("id", oldOrder, newOrder, false)));
    }

    @Test
    public void compareEntityComparesChildRowsByKey() {
        // L1's item changes from pen to pencil, L2 exists only here, and L3 exists only in the new
        // list.
        Order oldOrder = new Order("O1", "笔", 1, null, null, null, lines(new Line("L1", "pen"), new Line("L2", "ink")));
        Order newOrder = new Order("O1", "笔", 1, null, null, null, lines(new Line("L1", "pencil"), new Line("L3", null)));
        // 元素没有@AttachmentModelId的列表按整体值比较
        oldOrder.tags = new ArrayList<>(Arrays.asList("a", "b"));
        newOrder.tags = new ArrayList<>(Arrays.asList("a", "c"));

        // The delete row carries only L2; the add row carries only L3's JSON, with its null item
        // written as an empty string; only the edit row gets 订单明细.
        assertEquals(Arrays.asList(
                "删除|L2|null|null|null|null|null|null",
                "新增|null|null|null|null|null|{\"lineId\":\"L3\",\"item\":\"\"}|null",
                "编辑|L1|item|品名|pen|pencil|null|订单明细",
                "编辑|O1|tags|-1|[a, b]|[a, c]|null|null"),
                describe(DataLogUtil.compareEntity("id", oldOrder, newOrder, true)));
    }

    @Test
    public void compareModelWithOneEmptySideGivesAddsOrDeletes() {
        // An empty old list makes each new row an add; the four-argument form with an empty new
        // list makes each old row a delete keyed by lineId.
        assertEquals(Arrays.asList("新增|null|null|null|null|null|{\"lineId\":\"L1\",\"item\":\"pen\"}|null"),
                describe(DataLogUtil.compareModel(lines(), lines(new Line("L1", "pen")))));
        assertEquals(Arrays.asList("删除|L1|null|null|null|null|null|null"),
                describe(DataLogUtil.compareModel(null, "lines", lines(new Line("L1", "pen")), lines())));
    }

    @Test
    public void updateDataRecomputesTypesAndGivesNullWhenUnchanged() {
        // An edit to null is reclassified as 删除, and identical rows give null rather than an empty
        // list.
        assertEquals(Arrays.asList("删除|L1|item|品名|pen|null|null|订单明细"),
                describe(DataLogUtil.updateData(new Line("L1", "pen"), new Line("L1", null))));
        assertNull(DataLogUtil.updateData(new Line("L1", "pen"), new Line("L1", "pen")));
    }

    @Test
    public void deleteDataGivesNullForAModelWithoutAttachmentModelId() {
        // Order has no @AttachmentModelId field, and the expected result is null.
        assertNull(DataLogUtil.deleteData(new Order("O1", null, null, null, null, null, null)));
    }

    @Test
    public void labelsComeFromTheAnnotations() throws Exception {
        // Labels come from ApiModelProperty before FieldChinese, and otherwise the string -1; a
        // class without @ChildTabName gives null.
        assertEquals("订单名称", DataLogUtil.getFieldChinese(Order.class, "name"));
        assertEquals("数量", DataLogUtil.getFieldChinese(Order.class, "amount"));
        assertEquals("-1", DataLogUtil.getFieldChinese(Order.class, "remark"));
        assertEquals("订单明细", DataLogUtil.getChildTabName(Line.class));
        assertNull(DataLogUtil.getChildTabName(Order.class));
    }

    @Test
    public void firstWordsToUpperCaseChangesOnlyALowerCaseFirstLetter() {
        // Only a lowercase first letter changes; an uppercase or underscore start, null and the
        // empty string come back unchanged.
        assertEquals("Id", DataLogUtil.firstWordsToUpperCase("id"));
        assertEquals("Id", DataLogUtil.firstWordsToUpperCase("Id"));
        assertEquals("_id", DataLogUtil.firstWordsToUpperCase("_id"));
        assertNull(DataLogUtil.firstWordsToUpperCase(null));
        assertEquals("", DataLogUtil.firstWordsToUpperCase(""));
    }

    @Test
    public void errorsGiveTheBundleMessages() {
        Order order = new Order("O1", null, null, null, null, null, null);
        // A String compared against an Order, a key field that Order lacks, two empty lists, and
        // elements without @AttachmentModelId each fail.
        assertFailsWith("cannotCompare", () -> DataLogUtil.compareEntity("id", order, "O1", false));
        assertFailsWith("checkTheFieldsAndReenter", () -> DataLogUtil.compareEntity("code", order, order, false));
        assertFailsWith("allComparisonObjectsAreEmpty", () -> DataLogUtil.compareModel(lines(), lines()));
        assertFailsWith("checkThePrimaryKey", () -> DataLogUtil.compareModel(Arrays.asList(order), Arrays.asList(order)));
    }
}
