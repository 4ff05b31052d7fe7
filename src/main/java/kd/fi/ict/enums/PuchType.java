/*
 * Reconciliation types: the fourth formula argument (0-based) names one of them.
 */
package kd.fi.ict.enums;

/**
 * @Description 对账类型
 **/
public enum PuchType {
    /** 科目对账 */
    ACCOUNT,
    /** 现金流量对账 */
    CASHFLOW
}
