/*
 * The arguments that every formula shares, read by position: 0 org number, 1 counter-org numbers
 * (comma-separated), 2 book type number, 4 reconciliation type, 5 fetch type, 6 fiscal year and
 * 7 period number. Each goes through its setter, the reconciliation type before the fetch type,
 * because the fetch-type setters of the subclasses read it. A wrong value is a FormulaException.
 */
package kd.fi.ict.mservice.formula.common;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;

/**
 * @Description 公式基类
 **/
public abstract class BaseFormula {

    /**
     * The request part shared by the batch; isMonthRpt reads it.
     */
    private final FormulaCommon fCommon;
    private final String fKey;
    private String orgNumber;
    /**
     * Keeps the order of the argument and drops duplicates.
     */
    private Set<String> opOrgNumberSet;
    private String bookTypeNumber;
    private PuchType puchType;
    /**
     * Stored as text; what it means is decided by the subclasses' setters and the fetch-type
     * enums.
     */
    private String fetchType;
    private int fy;
    private int period;

    /**
     * Argument 3 is not read here. Reading index 7 needs at least eight arguments, and List.get
     * throws on a shorter list.
     */
    public BaseFormula(FormulaCommon fCommon, String fKey, List<String> params) {
        this.fCommon = fCommon;
        this.fKey = fKey;
        this.orgNumber = String.valueOf(params.get(0));
        // "B,C" gives [B, C]; the split does not trim, so " C" stays a separate number from "C".
        this.opOrgNumberSet = new LinkedHashSet<>(Arrays.asList(String.valueOf(params.get(1)).split(",")));
        this.bookTypeNumber = String.valueOf(params.get(2));
        this.setPuchType(params.get(4));
        this.setFetchType(params.get(5));
        // Any int is accepted for year and period here; a range check is left to the period
        // lookup, which finds nothing for e.g. period 13.
        this.fy = toInt(params.get(6), ResManager.loadKDString("“年度”必须是数字。", "BaseFormula_1",
                "fi-ict-mservice", new Object[0]));
        this.period = toInt(params.get(7), ResManager.loadKDString("“期间”必须是数字。", "BaseFormula_2",
                "fi-ict-mservice", new Object[0]));
    }

    /**
     * Trims first, so " 3 " gives 3; null becomes "null" and fails like "3a", so both raise a
     * FormulaException with the caller's message.
     */
    protected static int toInt(Object value, String errorMsg) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new FormulaException(errorMsg);
        }
    }

    /**
     * @Description 同一分组（账簿：组织+账簿类型）的公式一起处理
     */
    public String getMarkKey() {
        // E.g. org "A" and book type "T" give "A,T"; formulas with equal keys share one book.
        return orgNumber + "," + bookTypeNumber;
    }

    public FormulaCommon getfCommon() {
        return fCommon;
    }

    public String getfKey() {
        return fKey;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public Set<String> getOpOrgNumberSet() {
        return opOrgNumberSet;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public int getFy() {
        return fy;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isMonthRpt() {
        return fCommon.isMonthRpt();
    }

    public PuchType getPuchType() {
        return puchType;
    }

    /**
     * The match is exact and case-sensitive: "CASHFLOW" passes, while "cashflow" or null throws,
     * with the given text put into the message.
     */
    public void setPuchType(String puchType) {
        for (PuchType type : PuchType.values()) {
            if (type.name().equals(puchType)) {
                this.puchType = type;
                return;
            }
        }
        throw new FormulaException(String.format(ResManager.loadKDString("不支持的对账类型：%1$s。", "BaseFormula_0",
                "fi-ict-mservice", new Object[0]), puchType));
    }

    public String getFetchType() {
        return fetchType;
    }

    /**
     * No check is made here; subclasses that override it may validate.
     */
    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }
}
