/*
 * The cash-flow fetch types: which amount columns of the reconciliation rows a reconciliation
 * type and fetch type pair reads, and whether each is added or subtracted.
 */
package kd.fi.ict.mservice.formula.common.fcf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.ict.enums.PuchType;

/**
 * @Description 现金流量取数类型
 **/
public enum CfFetchType {
    /** 流入 */
    IN(PuchType.CASHFLOW, new AmtCaluatorField(List.of("inflow"), List.of())),
    /** 流出 */
    OUT(PuchType.CASHFLOW, new AmtCaluatorField(List.of("outflow"), List.of())),
    /** 净额：流入 - 流出 */
    NET(PuchType.CASHFLOW, new AmtCaluatorField(List.of("inflow"), List.of("outflow")));

    private final PuchType puchType;
    private final AmtCaluatorField amtField;

    CfFetchType(PuchType puchType, AmtCaluatorField amtField) {
        this.puchType = puchType;
        this.amtField = amtField;
    }

    /**
     * @return the amount columns of the pair, or null where the pair does not match
     */
    public static AmtCaluatorField getAmtFieldByType(PuchType puchType, String fetchType) {
        for (CfFetchType type : values()) {
            if (type.puchType == puchType && type.name().equals(fetchType)) {
                return type.amtField;
            }
        }
        return null;
    }

    /**
     * @Description 按取数类型计算一行的金额：加项之和减去减项之和，空值按 0
     */
    public static BigDecimal rowCountByFetchType(Row row, AmtCaluatorField amtField) {
        BigDecimal amount = BigDecimal.ZERO;
        for (String field : amtField.addFields) {
            BigDecimal value = row.getBigDecimal(field);
            amount = value == null ? amount : amount.add(value);
        }
        for (String field : amtField.subtractFields) {
            BigDecimal value = row.getBigDecimal(field);
            amount = value == null ? amount : amount.subtract(value);
        }
        return amount;
    }

    /**
     * @Description 金额计算列：加项与减项
     **/
    public static class AmtCaluatorField {

        private final List<String> addFields;
        private final List<String> subtractFields;

        public AmtCaluatorField(List<String> addFields, List<String> subtractFields) {
            this.addFields = addFields;
            this.subtractFields = subtractFields;
        }

        public List<String> getCalFields() {
            List<String> calFields = new ArrayList<>(addFields);
            calFields.addAll(subtractFields);
            return calFields;
        }
    }
}
