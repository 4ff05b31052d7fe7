/*
 * Builds an accounting-account formula from an argument list and validates the
 * account-and-dimension string, the reconciliation and fetch types, and a reclassification value.
 * After the base constructor, init reads index 3 for the account string and index 9 for
 * reclassification, so the list needs at least 10 entries. Setters throw FormulaException on bad
 * input, which FormulaParse records as a failure for that key. The fetch-type check reads the
 * reconciliation type, so that type has to be set first.
 */
package kd.fi.ict.mservice.formula.single.account;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ict.mservice.formula.common.BaseFormula;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;
import kd.fi.ict.mservice.formula.common.facct.AcctFetchType;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 会计科目公式
 **/
public class AcctFormula extends BaseFormula {

    private String accountAndassgrp;
    private Integer accountReClass;

    public AcctFormula(FormulaCommon formulaCommon, String formulaKey, List<String> params) {
        super(formulaCommon, formulaKey, params);
        init(params);
    }

    private void init(List<String> params) {
        // 科目及维度，位于第3位（0开始）
        this.setAccountAndassgrp(String.valueOf(params.get(3)));
        // 重分类，位于第9位（0开始），可以不填写
        String value = String.valueOf(params.get(9));
        // An empty argument falls back to the common default, so "" gives
        // getfCommon().getAccountReClass() while "2" gives 2; a non-numeric value is a
        // FormulaException, so only this formula fails.
        int reClass = StringUtils.isEmpty(value) ? this.getfCommon().getAccountReClass()
                : toInt(value, ResManager.loadKDString("“重分类”必须是数字。", "AcctFormula_6", "fi-ict-mservice",
                        new Object[0]));
        this.setAccountReClass(reClass);
    }

    public String getAccountAndassgrp() {
        return accountAndassgrp;
    }

    public void setAccountAndassgrp(String accountAndassgrp) {
        // 在 | 后补空格，避免 | 相连或 | 结尾时 split 丢弃空元素
        String[] accountValues = accountAndassgrp.replaceAll("\\|", "\\| ").split("\\|");
        if (StringUtils.isEmpty(accountAndassgrp)) {
            throw new FormulaException(
                    ResManager.loadKDString("会计科目及维度不能为空。", "AcctFormula_0", "fi-ict-mservice",
                            new Object[0]));
        }
        if (accountValues.length == 1 && StringUtils.isEmpty(accountValues[0])) {
            throw new FormulaException(
                    ResManager.loadKDString("公式科目编码不能为空", "AcctFormula_1", "fi-ict-mservice",
                            new Object[0]));
        }
        // 科目之后的维度及维度值必须成对，否则格式错误
        if ((accountValues.length - 1) % 2 != 0) {
            // Segments after the account must come in dimension/value pairs: "1001|dept|D1"
            // becomes "1001| dept| D1", three segments, and passes, while "1001|dept" gives two
            // segments, (2-1)%2 is 1, and it is rejected.
            throw new FormulaException(
                    ResManager.loadKDString("公式会计科目核算维度格式错误。", "AcctFormula_2", "fi-ict-mservice",
                            new Object[0]));
        }
        // Stored only after every check passes, so a rejected value never replaces the current
        // one.
        this.accountAndassgrp = accountAndassgrp;
    }

    @Override
    public void setPuchType(String puchType) {
        // Only null is rejected here; the value is then passed on to the base setter unchanged.
        if (Objects.isNull(puchType)) {
            throw new FormulaException(
                    ResManager.loadKDString("对账类型不能为空", "AcctFormula_3", "fi-ict-mservice",
                            new Object[0]));
        }
        super.setPuchType(puchType);
    }

    @Override
    public void setFetchType(String fetchType) {
        if (StringUtils.isEmpty(fetchType)) {
            throw new FormulaException(
                    ResManager.loadKDString("取数类型不能为空", "AcctFormula_4", "fi-ict-mservice",
                            new Object[0]));
        }
        // 辅助科目和非辅助科目都无法匹配
        if (Objects.isNull(AcctFetchType.getAmtFieldByType(this.getPuchType(), fetchType, Boolean.TRUE))
                && Objects.isNull(AcctFetchType.getAmtFieldByType(this.getPuchType(), fetchType, Boolean.FALSE))) {
            // Thrown only when neither the auxiliary nor the non-auxiliary AcctFetchType lookup
            // finds an amount field for this pair; getPuchType().name() means the reconciliation
            // type must already be set.
            throw new FormulaException(
                    String.format(ResManager
                                    .loadKDString("错误的组合（对账类型：%1$s；取数类型：%2$s）。",
                                            "AcctFormula_5", "fi-ict-mservice",
                                            new Object[0]),
                            this.getPuchType().name(), fetchType));
        }
        super.setFetchType(fetchType);
    }

    /*
     * 重分类，参数位于第9位（从0开始），不填写或填写0则取公共参数中的默认值
     */
    public Integer getAccountReClass() {
        return accountReClass;
    }

    public void setAccountReClass(Integer accountReClass) {
        // Zero is treated the same as a blank argument in init and replaced by the common default.
        if (accountReClass == 0) {
            this.accountReClass = this.getfCommon().getAccountReClass();
        } else {
            this.accountReClass = accountReClass;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "AcctFormula{" + "accountAndassgrp='" + accountAndassgrp + '\''
                + ", accountReClass=" + accountReClass + '}';
    }
}
