/*
 * Unit tests that build account and cash-flow formulas from positional argument lists, then check
 * either the parsed fields or the exact FormulaException message. Every formula shares one
 * FormulaCommon and the key "k1". The helpers acctArgs and cfArgs fill the fixed positions, so
 * each test varies only the arguments under check. assertRejected compares the thrown message word
 * for word.
 */
package kd.fi.ict.mservice.formula.single;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;
import kd.fi.ict.mservice.formula.single.account.AcctFormula;
import kd.fi.ict.mservice.formula.single.cashflow.CfFormula;

class FormulaTest {

    /**
     * The only entry in this common map is "accountReClass" set to 1L; the other two maps are
     * empty.
     */
    private static final FormulaCommon COMMON = new FormulaCommon("ICTACCT", Map.of("accountReClass", 1L), Map.of(),
            Map.of());

    /**
     * Builds the ten positional arguments with fixed values for positions 1-3, 7, 8 and 9, year
     * "2026" and period "3". Only the account with dimensions, reconciliation type, fetch type and
     * reclassification (positions 4, 5, 6 and 10) vary.
     */
    private static List<String> acctArgs(String account, String puchType, String fetchType, String reClass) {
        return List.of("O1", "O2", "BT1", account, puchType, fetchType, "2026", "3", "", reClass);
    }

    /**
     * Builds eight arguments where the second holds two comma-joined values and the reconciliation
     * type is always "CASHFLOW". Items, fetch type and year vary.
     */
    private static List<String> cfArgs(String items, String fetchType, String fy) {
        return List.of("O1", "O2,O3", "BT1", items, "CASHFLOW", fetchType, fy, "3");
    }

    /**
     * The message must match exactly, so any change to an error text's wording or punctuation
     * breaks these tests. The ResManager stub hands the text back unchanged.
     */
    private static void assertRejected(String message, Executable build) {
        assertEquals(message, assertThrows(FormulaException.class, build).getMessage());
    }

    @Test
    void accountFormulaTakesItsArgumentsAndTheReclassification() {
        AcctFormula formula = new AcctFormula(COMMON, "k1", acctArgs("1001|dept|D01", "ACCOUNT", "DEBIT", "2"));
        assertEquals("1001|dept|D01", formula.getAccountAndassgrp());
        assertEquals(PuchType.ACCOUNT, formula.getPuchType());
        assertEquals(2, formula.getAccountReClass());
        // A blank reclassification and a "0" both come out as 1, while the explicit "2" above is
        // kept as 2.
        assertEquals(1, new AcctFormula(COMMON, "k1", acctArgs("1001", "ACCOUNT", "BALANCE", "")).getAccountReClass());
        assertEquals(1, new AcctFormula(COMMON, "k1", acctArgs("1001", "ACCOUNT", "CREDIT", "0")).getAccountReClass());
    }

    @Test
    void accountFormulaRejectsWrongArguments() {
        // An account with a dimension but no dimension value ("1001|dept") fails the format check.
        assertRejected("公式会计科目核算维度格式错误。",
                () -> new AcctFormula(COMMON, "k1", acctArgs("1001|dept", "ACCOUNT", "DEBIT", "")));
        assertRejected("错误的组合（对账类型：ACCOUNT；取数类型：IN）。",
                () -> new AcctFormula(COMMON, "k1", acctArgs("1001", "ACCOUNT", "IN", "")));
        assertRejected("不支持的对账类型：XX。",
                () -> new AcctFormula(COMMON, "k1", acctArgs("1001", "XX", "DEBIT", "")));
        assertRejected("“重分类”必须是数字。",
                () -> new AcctFormula(COMMON, "k1", acctArgs("1001", "ACCOUNT", "DEBIT", "x")));
    }

    @Test
    void cashFlowFormulaSplitsItemsAndDimensions() {
        // A pipe separates items, dimension and values, and commas split the items and the values
        // into sets. A "~" range such as "D02~D05" stays one value, not an expanded list.
        CfFormula formula = new CfFormula(COMMON, "k1", cfArgs("CF01,CF02|dept|D01,D02~D05", "NET", "2026"));
        assertEquals(Set.of("CF01", "CF02"), formula.getCashFlowNumSet());
        assertEquals(Map.of("dept", Set.of("D01", "D02~D05")), formula.getAssistNumToValNumMap());
        // Expected key is the first argument, the third, the year and the period, followed by
        // "true".
        assertEquals("O1,BT1,2026,3,true", formula.getMarkKey());
    }

    @Test
    void cashFlowFormulaRejectsWrongArguments() {
        // A cash-flow item with a dimension but no values fails the format check, even with the
        // valid fetch type "IN".
        assertRejected("公式中“现金流量项目及维度”格式错误。", () -> new CfFormula(COMMON, "k1", cfArgs("CF01|dept", "IN", "2026")));
        assertRejected("对账类型'CASHFLOW'和取数类型'DEBIT'为错误组合。",
                () -> new CfFormula(COMMON, "k1", cfArgs("CF01", "DEBIT", "2026")));
        assertRejected("“年度”必须是数字。", () -> new CfFormula(COMMON, "k1", cfArgs("CF01", "IN", "20x6")));
    }
}
