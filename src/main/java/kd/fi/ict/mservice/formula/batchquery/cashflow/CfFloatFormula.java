/*
 * A cash-flow formula of a batch: the item string parsed by CfFormula, its dimension values split
 * into single values and ranges ("D02~D05"), the float types that float over a whole dimension,
 * what the batch context finds for it, and its summed amounts per float key.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.single.cashflow.CfFormula;

/**
 * @Description 现金流量浮动公式
 **/
public class CfFloatFormula extends CfFormula {

    /** 现金流量项目编码 -> 项目，上下文找不到时为 null */
    private final Map<String, DynamicObject> cashFlowNumberToDynMap = new HashMap<>(8);
    /** 维度编码 -> 具体值编码 */
    private final Map<String, List<String>> assistToValueNumberMap = new HashMap<>(8);
    /** 维度编码 -> 区间值（起~止） */
    private final Map<String, List<String>> assistToRangeValueMap = new HashMap<>(8);
    /** 浮动而不指定值的维度编码：取该维度的全部值 */
    private final Set<String> allValueAssistNumberSet = new HashSet<>(8);
    /**
     * The float types that float_param lists for this formula key, in request order; the list is
     * empty when the request names none.
     */
    private final List<String> floatTypeNumberList;
    /**
     * Amounts per float key; since keys are equal by counter org and dimension value numbers, rows
     * with the same pair share one entry.
     */
    private final Map<FormulaFloatKey, BigDecimal> resultMap = new HashMap<>(8);
    /**
     * Null until a failure is recorded for this formula.
     */
    private String errorMsg;
    /**
     * Null until CfBatchQueryContext finds both periods; for a month report it equals the end id,
     * for the year to date it is period 1.
     */
    private Long startPeriodId;
    private Long endPeriodId;

    /**
     * The super constructor parses every argument and the item string first, and only then are its
     * results split here. Every cash-flow number is put with a null value, so the batch context
     * can gather the keys and fill them with replaceAll.
     */
    public CfFloatFormula(FormulaCommon fCommon, String fKey, List<String> fParams) {
        super(fCommon, fKey, fParams);
        getCashFlowNumSet().forEach(cashFlowNumber -> cashFlowNumberToDynMap.put(cashFlowNumber, null));
        getAssistNumToValNumMap().forEach((assistNumber, valueNumbers) -> {
            for (String valueNumber : valueNumbers) {
                // A value is a range exactly when it contains "~": "D1" goes to the single values
                // and "D2~D5" to the ranges, under the same dimension.
                Map<String, List<String>> target = valueNumber.contains("~") ? assistToRangeValueMap
                        : assistToValueNumberMap;
                target.computeIfAbsent(assistNumber, v -> new ArrayList<>()).add(valueNumber);
            }
        });
        floatTypeNumberList = fCommon.getFloatTypeNumberList(fKey);
        for (String floatTypeNumber : floatTypeNumberList) {
            // "oporg" floats over counter orgs and is no dimension. A float type that has no
            // values in the item string floats over all its values, e.g. float ["proj"] with items
            // "I1,I2"; a dimension with named values keeps only those.
            if (!"oporg".equals(floatTypeNumber) && !getAssistNumToValNumMap().containsKey(floatTypeNumber)) {
                allValueAssistNumberSet.add(floatTypeNumber);
            }
        }
    }

    /**
     * @Description 公式涉及的全部维度编码：具体值、区间及全部值
     */
    public Set<String> getAllAssistNumber() {
        // Builds a new set on each call: the dimensions named in the item string plus the
        // whole-dimension ones.
        Set<String> allAssistNumberSet = new HashSet<>(getAssistNumToValNumMap().keySet());
        allAssistNumberSet.addAll(allValueAssistNumberSet);
        return allAssistNumberSet;
    }

    public Map<String, DynamicObject> getCashFlowNumberToDynMap() {
        return cashFlowNumberToDynMap;
    }

    public Map<String, List<String>> getAssistToValueNumberMap() {
        return assistToValueNumberMap;
    }

    public Map<String, List<String>> getAssistToRangeValueMap() {
        return assistToRangeValueMap;
    }

    public Set<String> getAllValueAssistNumberSet() {
        return allValueAssistNumberSet;
    }

    public List<String> getFloatTypeNumberList() {
        return floatTypeNumberList;
    }

    public Map<FormulaFloatKey, BigDecimal> getResultMap() {
        return resultMap;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }
}
