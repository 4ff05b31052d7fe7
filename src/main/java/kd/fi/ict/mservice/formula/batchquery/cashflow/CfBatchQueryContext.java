/*
 * Looks up, once for all formulas of a batch, what their checks and queries need: orgs and book
 * types (number -> id), account books (key "org*booktype"), periods (keyed by formula key; each
 * formula gets its start and end period ids: the one period, or period 1 to it for the year to
 * date), cash-flow items (filled into each formula), dimensions (number -> object with flexfield),
 * dimension values per org and dimension (number -> ids, range -> ids, id -> numbers; values are
 * shared by all orgs) and the dimension-group table per flex field (hg and that column).
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.mservice.formula.common.FormulaCommon;

/**
 * @Description 现金流量公式批查上下文
 **/
public class CfBatchQueryContext {

    /**
     * Filled from the org query by number, and counter-org numbers are looked up here too, so own
     * and counter orgs resolve through the one map; a number that is not found has no entry rather
     * than a null value.
     */
    private final Map<String, Long> orgNumberToIdMap = new HashMap<>(8);
    private final Map<String, Long> bookTypeNumberToIdMap = new HashMap<>(8);
    /**
     * Keyed "orgNumber*bookTypeNumber", e.g. "A*T"; a formula whose org or book type was not
     * found, or whose pair has no book, gets no entry.
     */
    private final Map<String, DynamicObject> accountBookMap = new HashMap<>(8);
    /**
     * Keyed by formula key and holding the end period; the entry exists only when both the start
     * and end periods were found, so a missing key means the formula's period could not be
     * resolved.
     */
    private final Map<String, DynamicObject> periodMap = new HashMap<>(8);
    /**
     * Holds only the dimensions that some formula names (by value, by range or as a
     * whole-dimension float) and that were found by number.
     */
    private final Map<String, DynamicObject> assistMap = new HashMap<>(8);
    /**
     * Row key is the formula's own org number, column key the dimension number; the value maps a
     * value number to its ids.
     */
    private final Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = HashBasedTable.create();
    /**
     * Same keys; maps each range string, e.g. "D2~D5", to the ids of the values inside it, and a
     * range that matches no value has no entry.
     */
    private final Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = HashBasedTable.create();
    /**
     * Reverse of the number map (value id to its numbers), so an id read from a row can be turned
     * back into the value number of a float key.
     */
    private final Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = HashBasedTable.create();
    /**
     * One unfiltered "assgrp" DataSet per flex-field column; dimensions that share a flex field
     * share one entry, and the last put wins.
     */
    private final Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);

    /**
     * Orgs and book types are resolved first because the book lookup needs their ids; periods and
     * cash-flow items are then written into each formula as well as kept here, and dimensions come
     * last. Orgs, book types, books, periods, items and dimensions are each queried once for the
     * whole batch, while values and the group table are queried once per dimension.
     */
    public CfBatchQueryContext(FormulaCommon fCommon, List<CfFloatFormula> formulas) {
        Set<String> orgNumbers = new HashSet<>(8);
        Set<String> bookTypeNumbers = new HashSet<>(8);
        Set<Long> fys = new HashSet<>(8);
        Set<String> cashFlowNumbers = new HashSet<>(8);
        Map<String, Set<String>> assistToOrgNumbers = new HashMap<>(8);
        Map<String, Set<String>> assistToRangeValues = new HashMap<>(8);
        // The first pass only gathers numbers; dimensions are tied to the formula's own org, never
        // to counter orgs, and ranges are pooled per dimension across all formulas.
        for (CfFloatFormula formula : formulas) {
            orgNumbers.add(formula.getOrgNumber());
            orgNumbers.addAll(formula.getOpOrgNumberSet());
            bookTypeNumbers.add(formula.getBookTypeNumber());
            fys.add((long) formula.getFy());
            cashFlowNumbers.addAll(formula.getCashFlowNumberToDynMap().keySet());
            for (String assistNumber : formula.getAllAssistNumber()) {
                // Both maps get an entry for a dimension at the same time, so the range loop below
                // never meets a missing key; a dimension without ranges gets an empty set.
                assistToOrgNumbers.computeIfAbsent(assistNumber, v -> new HashSet<>()).add(formula.getOrgNumber());
                assistToRangeValues.computeIfAbsent(assistNumber, v -> new HashSet<>())
                        .addAll(formula.getAssistToRangeValueMap().getOrDefault(assistNumber, List.of()));
            }
        }
        // 组织、账簿类型
        query("org", "id, number", orgNumbers)
                .forEach((number, org) -> orgNumberToIdMap.put(number, org.getLong("id")));
        query("booktype", "id, number", bookTypeNumbers)
                .forEach((number, bookType) -> bookTypeNumberToIdMap.put(number, bookType.getLong("id")));
        // 账簿：按 组织id*账簿类型id 找到后以 组织编码*账簿类型编码 存放
        Map<String, DynamicObject> bookByIds = new HashMap<>(8);
        // Books of all found orgs are read at once and keyed by ids, e.g. org id 11 with book type
        // id 22 gives "11*22"; the book type is matched afterwards through that key.
        for (DynamicObject book : QueryServiceHelper.query("accountbook", "id, org, bookstype.id",
                new QFilter[] {new QFilter("org", "in", new HashSet<>(orgNumberToIdMap.values()))})) {
            bookByIds.put(book.getLong("org") + "*" + book.getLong("bookstype.id"), book);
        }
        // 期间：年度*期间号
        Map<String, DynamicObject> periods = new HashMap<>(16);
        // Every period of every fiscal year in the batch, keyed "year*number", e.g. "2026*3".
        for (DynamicObject period : QueryServiceHelper.query("period", "id, periodyear, periodnumber",
                new QFilter[] {new QFilter("periodyear", "in", fys)})) {
            periods.put(period.getLong("periodyear") + "*" + period.getLong("periodnumber"), period);
        }
        Map<String, DynamicObject> cashFlowItems = query("cfitem", "id, number", cashFlowNumbers);
        for (CfFloatFormula formula : formulas) {
            // If the org or the book type was not found, get returns null and the key holds the
            // text "null", which matches no book.
            String bookKey = orgNumberToIdMap.get(formula.getOrgNumber()) + "*"
                    + bookTypeNumberToIdMap.get(formula.getBookTypeNumber());
            if (bookByIds.containsKey(bookKey)) {
                accountBookMap.put(formula.getOrgNumber() + "*" + formula.getBookTypeNumber(), bookByIds.get(bookKey));
            }
            DynamicObject endPeriod = periods.get(formula.getFy() + "*" + formula.getPeriod());
            // For a month report both ends are the same period; for the year to date the start is
            // period 1 of that year, e.g. fy 2026 period 3 spans "2026*1" to "2026*3". If either
            // is missing, nothing is set and both ids stay null.
            DynamicObject startPeriod = formula.isMonthRpt() ? endPeriod : periods.get(formula.getFy() + "*1");
            if (startPeriod != null && endPeriod != null) {
                periodMap.put(formula.getfKey(), endPeriod);
                formula.setStartPeriodId(startPeriod.getLong("id"));
                formula.setEndPeriodId(endPeriod.getLong("id"));
            }
            // An item number with no cfitem is left with a null value, so the key set stays as the
            // formula parsed it.
            formula.getCashFlowNumberToDynMap().replaceAll((number, item) -> cashFlowItems.get(number));
        }
        // 核算维度及其值
        assistMap.putAll(query("assist", "id, number, flexfield", assistToOrgNumbers.keySet()));
        for (Map.Entry<String, DynamicObject> assistEntry : assistMap.entrySet()) {
            String assistNumber = assistEntry.getKey();
            Map<String, Set<Object>> numberToIds = new HashMap<>(16);
            Map<String, Set<Object>> rangeToIds = new HashMap<>(8);
            Map<Object, Set<String>> idToNumbers = new HashMap<>(16);
            for (DynamicObject value : QueryServiceHelper.query("assistvalue", "id, number, assist",
                    new QFilter[] {new QFilter("assist", "=", assistEntry.getValue().get("id"))})) {
                String number = value.getString("number");
                // A number may have several ids and an id several numbers, so both directions keep
                // sets.
                numberToIds.computeIfAbsent(number, v -> new HashSet<>()).add(value.get("id"));
                idToNumbers.computeIfAbsent(value.get("id"), v -> new HashSet<>()).add(number);
                // 区间 起~止，按编码比较，含两端
                for (String range : assistToRangeValues.get(assistNumber)) {
                    // Each range contains "~", since that is how CfFloatFormula sorted it, so
                    // ends[1] always exists; the -1 limit keeps a trailing empty end, as in "D2~".
                    String[] ends = range.split("~", -1);
                    // Both ends are included and the comparison is by character order, not by
                    // number: D3 lies in D2~D5 and D9 does not, and "D10" sorts before "D2".
                    if (number.compareTo(ends[0]) >= 0 && number.compareTo(ends[1]) <= 0) {
                        rangeToIds.computeIfAbsent(range, v -> new HashSet<>()).add(value.get("id"));
                    }
                }
            }
            // The same three map objects are put for every org that uses this dimension, so the
            // values are not narrowed per org.
            for (String orgNumber : assistToOrgNumbers.get(assistNumber)) {
                assistValueNumberToIdTable.put(orgNumber, assistNumber, numberToIds);
                assistRangeValToIdTable.put(orgNumber, assistNumber, rangeToIds);
                assistValIdToNumTable.put(orgNumber, assistNumber, idToNumbers);
            }
            String flexField = assistEntry.getValue().getString("flexfield");
            // The columns read are hg and the flex field named by the dimension, so the group
            // table can be joined to amount rows on hg.
            flexFieldToHgMap.put(flexField, QueryServiceHelper.queryDataSet("assgrp", "hg, " + flexField, null));
        }
    }

    /**
     * @Description 按编码查询，编码 -> 对象
     */
    private static Map<String, DynamicObject> query(String entity, String selectFields, Set<String> numbers) {
        // If two rows share a number, the later one replaces the earlier.
        Map<String, DynamicObject> numberToDynMap = new HashMap<>(8);
        for (DynamicObject dyn : QueryServiceHelper.query(entity, selectFields,
                new QFilter[] {new QFilter("number", "in", numbers)})) {
            numberToDynMap.put(dyn.getString("number"), dyn);
        }
        return numberToDynMap;
    }

    /**
     * The getters return the fields themselves, not copies, so a caller sees and can change the
     * context's maps.
     */
    public Map<String, Long> getOrgNumberToIdMap() {
        return orgNumberToIdMap;
    }

    public Map<String, Long> getBookTypeNumberToIdMap() {
        return bookTypeNumberToIdMap;
    }

    public Map<String, DynamicObject> getAccountBookMap() {
        return accountBookMap;
    }

    public Map<String, DynamicObject> getPeriodMap() {
        return periodMap;
    }

    public Map<String, DynamicObject> getAssistMap() {
        return assistMap;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() {
        return assistValueNumberToIdTable;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() {
        return assistRangeValToIdTable;
    }

    public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() {
        return assistValIdToNumTable;
    }

    public Map<String, DataSet> getFlexFieldToHgMap() {
        return flexFieldToHgMap;
    }
}
