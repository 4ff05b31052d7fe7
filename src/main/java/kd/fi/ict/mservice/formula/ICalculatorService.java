/*
 * What the host calls to evaluate a batch of formulas: a JSON request in, a JSON answer out.
 */
package kd.fi.ict.mservice.formula;

public interface ICalculatorService {

    String getCalculatorResult(String param);
}
