/*
 * Builds a cash-flow formula from an argument list and splits its item-and-dimension string into a
 * set of item codes and a map from dimension code to value codes. init reads index 3, validates it
 * through setCfitemAndAssgrp and only then parses it, so the parse can rely on the pair-count
 * check. getMarkKey joins getOrgNumber, getBookTypeNumber, getFy, getPeriod and isMonthRpt and
 * leaves out the item string. This puts all formulas for one org and period into one FormulaParse
 * list. The fetch type is checked against the reconciliation type through CfFetchType.
 */
package kd.fi.ict.mservice.formula.single.cashflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ict.mservice.formula.common.BaseFormula;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;
import kd.fi.ict.mservice.formula.common.fcf.CfFetchType;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 现金流量表公式
 **/
public class CfFormula extends BaseFormula {

    private String cfitemAndAssgrp;

    /**
     * Item codes taken from the first segment, split on commas; replaced each time
     * parseCfItemAndAssgrp runs.
     */
    private Set<String> cashFlowNumSet;
    /**
     * Maps each dimension code to its value codes; a dimension whose value is blank gets no entry.
     */
    private Map<String, Set<String>> assistNumToValNumMap;

    public CfFormula(FormulaCommon fCommon, String fKey, List<String> fParams) {
        super(fCommon, fKey, fParams);
        init(fParams);
    }

    private void init(List<String> fParams) {
        //现金流量项目及维度，位于第3位（0开始）
        this.setCfitemAndAssgrp(String.valueOf(fParams.get(3)));
        //解析项目及辅助维度
        parseCfItemAndAssgrp(this.cfitemAndAssgrp);
    }

    public void setCfitemAndAssgrp(String cfitemAndAssgrp) {
        // 在 | 后补空格，避免 | 相连或 | 结尾时 split 丢弃空元素
        String[] cfitemValues = cfitemAndAssgrp.replaceAll("\\|", "\\| ").split("\\|");
        if (StringUtils.isEmpty(cfitemAndAssgrp)) {
            throw new FormulaException(
                    ResManager
                            .loadKDString("“现金流量项目”不能为空。", "CfFormula_0", "fi-ict-mservice",
                                    new Object[0]));
        }
        if (cfitemValues.length == 1 && StringUtils.isEmpty(cfitemValues[0])) {
            throw new FormulaException(
                    ResManager
                            .loadKDString("公式中“现金流量项目编码”不能为空。", "CfFormula_1",
                                    "fi-ict-mservice",
                                    new Object[0]));
        }
        // 项目之后的维度及维度值必须成对，否则格式错误
        if ((cfitemValues.length - 1) % 2 != 0) {
            // Segments after the item must pair up: "CF01|dept|" becomes "CF01| dept| ", three
            // segments, and passes, while "CF01|dept" has two segments and is rejected.
            throw new FormulaException(
                    ResManager.loadKDString("公式中“现金流量项目及维度”格式错误。", "CfFormula_2",
                            "fi-ict-mservice",
                            new Object[0]));
        }

        this.cfitemAndAssgrp = cfitemAndAssgrp;
    }

    /**
     * @Description 第一段的现金流量项目编码放入cashFlowNumSet；后续按维度编码与维度值编码成对放入assistNumToValNumMap
     * @param cfItemAndAssgrp 现金流量项目及维度
     */
    private void parseCfItemAndAssgrp(String cfItemAndAssgrp) {
        // New collections on each call, so codes from an earlier string are never mixed in.
        cashFlowNumSet = new HashSet<>(8);
        assistNumToValNumMap = new HashMap<>(8);

        String[] cfItemAndAssgrps = cfItemAndAssgrp.replaceAll("\\|", "\\| ").split("\\|");
        // Only the whole segment is trimmed, not each code; e.g. "CF01, CF02" yields "CF01" and "
        // CF02".
        cashFlowNumSet.addAll(Arrays.asList(cfItemAndAssgrps[0].trim().split(",")));
        // 从第二元素开始成对遍历
        if (cfItemAndAssgrps.length > 1) {
            // Steps two at a time over dimension/value pairs; i + 1 stays in range because
            // setCfitemAndAssgrp already required an odd segment count.
            for (int i = 1; i < cfItemAndAssgrps.length; i += 2) {
                // A pair with a blank value, such as the trailing " " left by "CF01|dept|", is
                // skipped, so that dimension adds nothing.
                if (StringUtils.isNotBlank(cfItemAndAssgrps[i + 1])) {
                    String assistNum = cfItemAndAssgrps[i].trim();
                    String[] assistValNums = cfItemAndAssgrps[i + 1].trim().split(",");
                    Set<String> assistValNumSet = assistNumToValNumMap
                            .computeIfAbsent(assistNum, v -> new HashSet<>(8));
                    assistValNumSet.addAll(Arrays.asList(assistValNums));
                }
            }
        }
    }

    @Override
    public String getMarkKey() {
        // The item string is not part of the key, so formulas that differ only in items or
        // dimensions share one key and one list.
        return this.getOrgNumber() + "," + this.getBookTypeNumber()
                + "," + this.getFy() + "," + this.getPeriod()
                + "," + this.isMonthRpt();
    }

    @Override
    public void setFetchType(String fetchType) {
        if (StringUtils.isEmpty(fetchType)) {
            throw new FormulaException(
                    ResManager
                            .loadKDString("“取数类型”不能为空。", "CfFormula_3", "fi-ict-mservice",
                                    new Object[0]));
        }
        // 对账类型与取数类型无法匹配
        if (Objects.isNull(CfFetchType
                .getAmtFieldByType(this.getPuchType(), fetchType))) {
            // getPuchType().name() is read for the message, so the reconciliation type must
            // already be set before the fetch type.
            throw new FormulaException(
                    String.format(
                            ResManager
                                    .loadKDString("对账类型'%1$s'和取数类型'%2$s'为错误组合。", "",
                                            "fi-ict-mservice", new Object[0]),
                            this.getPuchType().name(), fetchType));
        }
        super.setFetchType(fetchType);
    }

    public String getCfitemAndAssgrp() {
        return cfitemAndAssgrp;
    }

    public Set<String> getCashFlowNumSet() {
        return cashFlowNumSet;
    }

    public Map<String, Set<String>> getAssistNumToValNumMap() {
        return assistNumToValNumMap;
    }
}
