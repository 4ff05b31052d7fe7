/*
 * Thrown when a formula argument is wrong; FormulaParse records its message for that formula key
 * alone.
 */
package kd.fi.ict.mservice.formula.common.exception;

public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}
