/*
 * Stand-in for the host platform's part of the start: reads the request file named on the command
 * line, calls the batch cash-flow fetch through ICalculatorService and prints the answer.
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.fi.ict.mservice.formula.ICalculatorService;
import kd.fi.ict.mservice.formula.batchquery.cashflow.CfBatchCalculatorServiceImpl;

public class CalculatorHost {

    public static void main(String[] args) throws IOException {
        ICalculatorService service = new CfBatchCalculatorServiceImpl();
        System.out.println(service.getCalculatorResult(Files.readString(Path.of(args[0]))));
    }
}
