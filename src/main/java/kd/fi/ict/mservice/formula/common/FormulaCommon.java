/*
 * The part of a formula request that all its formulas share: the formula name, commParam,
 * ref_param and float_param. commParam.isMonthRpt (default true) chooses one period against the
 * year to date; commParam.accountReClass is the default reclassification. float_param maps a
 * formula key to its float types in order; JSON arrays arrive as lists, so they are read as
 * collections. The formula name and ref_param are read by nothing yet.
 */
package kd.fi.ict.mservice.formula.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FormulaCommon {

    private final Map<String, Object> commParam;
    private final Map<String, ? extends Collection<String>> floatParam;

    public FormulaCommon(String formulaName, Map<String, Object> commParam, Map<String, Object> refParam,
            Map<String, ? extends Collection<String>> floatParam) {
        this.commParam = commParam == null ? Map.of() : commParam;
        this.floatParam = floatParam == null ? Map.of() : floatParam;
    }

    public boolean isMonthRpt() {
        Object monthRpt = commParam.get("isMonthRpt");
        return monthRpt == null || Boolean.parseBoolean(String.valueOf(monthRpt));
    }

    public int getAccountReClass() {
        Object reClass = commParam.get("accountReClass");
        return reClass == null ? 0 : Integer.parseInt(String.valueOf(reClass));
    }

    /**
     * @Description 公式的浮动类型（oporg 或维度编码），按顺序
     * @param fKey 公式key
     */
    public List<String> getFloatTypeNumberList(String fKey) {
        Collection<String> floatTypes = floatParam.get(fKey);
        return floatTypes == null ? new ArrayList<>() : new ArrayList<>(floatTypes);
    }
}
