/*
 * The key a batch formula sums its amounts under: the counter org's number and the float
 * dimensions' value numbers. Equal by both, as it is a map key.
 */
package kd.fi.ict.mservice.formula.batchquery.param;

import java.util.Map;
import java.util.Objects;

public class FormulaFloatKey {

    private final String opOrgNumber;
    private final Map<String, Object> assistKey;

    public FormulaFloatKey(String opOrgNumber, Map<String, Object> assistKey) {
        this.opOrgNumber = opOrgNumber;
        this.assistKey = assistKey;
    }

    public String getOpOrgNumber() {
        return opOrgNumber;
    }

    public Map<String, Object> getAssistKey() {
        return assistKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormulaFloatKey)) {
            return false;
        }
        FormulaFloatKey other = (FormulaFloatKey) o;
        return Objects.equals(opOrgNumber, other.opOrgNumber) && Objects.equals(assistKey, other.assistKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(opOrgNumber, assistKey);
    }
}
