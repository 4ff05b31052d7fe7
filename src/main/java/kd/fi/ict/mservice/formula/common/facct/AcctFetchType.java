/*
 * The account fetch types: which amount columns an account reconciliation reads for a fetch type.
 * Accounts with and without dimensions are kept in balances with the same columns, so both answer
 * alike.
 */
package kd.fi.ict.mservice.formula.common.facct;

import java.util.List;

import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.common.fcf.CfFetchType.AmtCaluatorField;

/**
 * @Description 会计科目取数类型
 **/
public enum AcctFetchType {
    /** 借方 */
    DEBIT(new AmtCaluatorField(List.of("debit"), List.of())),
    /** 贷方 */
    CREDIT(new AmtCaluatorField(List.of("credit"), List.of())),
    /** 余额：借方 - 贷方 */
    BALANCE(new AmtCaluatorField(List.of("debit"), List.of("credit")));

    private final AmtCaluatorField amtField;

    AcctFetchType(AmtCaluatorField amtField) {
        this.amtField = amtField;
    }

    /**
     * @param isAssist whether the account has dimensions
     * @return the amount columns of the pair, or null where the pair does not match
     */
    public static AmtCaluatorField getAmtFieldByType(PuchType puchType, String fetchType, Boolean isAssist) {
        for (AcctFetchType type : values()) {
            if (puchType == PuchType.ACCOUNT && type.name().equals(fetchType)) {
                return type.amtField;
            }
        }
        return null;
    }
}
