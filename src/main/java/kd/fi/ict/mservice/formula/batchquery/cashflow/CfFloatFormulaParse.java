/*
 * Parses a batch cash-flow request into CfFloatFormula objects; a formula that cannot be built is
 * answered at once in the result map with success false and its message.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.FormulaParse;

public class CfFloatFormulaParse extends FormulaParse<CfFloatFormula> {

    public CfFloatFormulaParse(String formulasStr) throws IOException {
        super(formulasStr);
    }

    @Override
    public CfFloatFormula getFormulaInstance(FormulaCommon fCommon, String fKey, List<String> fParams) {
        return new CfFloatFormula(fCommon, fKey, fParams);
    }

    @Override
    public void buildFailResult(String fKey, String message) {
        Map<String, Object> failResult = new HashMap<>(4);
        failResult.put("v", null);
        failResult.put("success", false);
        failResult.put("failmsg", message);
        getResultMap().put(fKey, failResult);
    }
}
