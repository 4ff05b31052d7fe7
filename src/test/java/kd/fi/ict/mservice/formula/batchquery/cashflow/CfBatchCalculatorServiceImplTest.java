/*
 * Drives the whole batch cash-flow calculation through ICalculatorService, from a JSON request to
 * a JSON answer, against the test store. Each test builds formula keys with their arguments and
 * float types, then checks either the amounts per float key or, for a formula that cannot be
 * computed, success false with its message. The cases cover floating by counter org and by
 * dimension values and ranges, failures that stay with their own formula, a month against the year
 * to date, and a float over a whole dimension.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.util.JSONUtils;
import kd.fi.ict.mservice.formula.ICalculatorService;

/** Runs on src/test/resources/test-store.json, which the build names as the store. */
class CfBatchCalculatorServiceImplTest {

    /**
     * The answer decodes to formula key mapped to a result with "v", "success", "failmsg" and
     * "index"; ref_param is sent empty.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> calculate(boolean monthRpt, Map<String, List<String>> floatParam,
            Map<String, List<String>> param) throws IOException {
        Map<String, Object> request = Map.of("formulaName", "ICTCF", "commParam", Map.of("isMonthRpt", monthRpt),
                "ref_param", Map.of(), "float_param", floatParam, "param", param);
        ICalculatorService service = new CfBatchCalculatorServiceImpl();
        return JSONUtils.cast(service.getCalculatorResult(JSONUtils.toString(request)), Map.class);
    }

    /**
     * Argument 3 is the item string, items then "|dimension|values"; reconciliation type CASHFLOW
     * and year 2026 are fixed, so only org, counter orgs, book type, items, fetch type and period
     * vary.
     */
    private static List<String> args(String org, String opOrgs, String bookType, String items, String fetchType,
            String period) {
        return List.of(org, opOrgs, bookType, items, "CASHFLOW", fetchType, "2026", period);
    }

    @Test
    void floatingFormulaSumsPerCounterOrgAndDimensionValue() throws IOException {
        // NET is inflow minus outflow per row, summed over I1 and I2; keys join the counter org
        // and the dept value number with "|", and C's values D2 and D3 come in through the range
        // D2~D5.
        Map<String, Map<String, Object>> answer = calculate(true, Map.of("k1", List.of("oporg", "dept")),
                Map.of("k1", args("A", "B,C", "T", "I1,I2|dept|D1,D2~D5", "NET", "3")));
        // D9 lies outside the range D2~D5
        assertEquals(Map.of("B|D1", 150L, "C|D2", 60L, "C|D3", 30L), answer.get("k1").get("v"));
        // The only formula of the request has index 0.
        assertEquals(0L, answer.get("k1").get("index"));
    }

    @Test
    void failingFormulasAnswerAloneWhileTheOthersCompute() throws IOException {
        Map<String, List<String>> param = new HashMap<>();
        param.put("ok", args("A", "B", "T", "I1", "IN", "3"));
        // Two arguments where at least eight are needed.
        param.put("short", List.of("A", "B"));
        // A dimension named without values.
        param.put("items", args("A", "B", "T", "I1|dept", "IN", "3"));
        param.put("org", args("X", "B", "T", "I1", "IN", "3"));
        // Neither counter org exists; the message repeats them as given.
        param.put("opOrg", args("A", "X,Y", "T", "I1", "IN", "3"));
        param.put("bookType", args("A", "B", "V", "I1", "IN", "3"));
        // The message is about the book rather than the book type, so U resolves as a book type
        // while org A has no book for it.
        param.put("book", args("A", "B", "U", "I1", "IN", "3"));
        // No period 2 of 2026 is found, so the month report cannot resolve its period.
        param.put("period", args("A", "B", "T", "I1", "IN", "2"));
        param.put("item", args("A", "B", "T", "I7", "IN", "3"));
        // "area" is not found as a dimension.
        param.put("dimension", args("A", "B", "T", "I1|area|R1", "IN", "3"));
        // With float_param empty, no formula has float types, so each one that computes answers
        // with a single entry.
        Map<String, Map<String, Object>> answer = calculate(true, Map.of(), param);
        // "ok" still computes its amount while the other nine formulas fail.
        assertEquals(Map.of("", 700L), answer.get("ok").get("v"));
        Map<String, String> messages = Map.of("short", "公式传参数量不符合要求（要求：至少8个；实际：2个）。",
                "items", "公式中“现金流量项目及维度”格式错误。",
                "org", "找不到对应组织信息（本方组织：X）。",
                "opOrg", "找不到对应组织信息（对方组织：X,Y）。",
                "bookType", "找不到对应账簿类型信息（账簿类型：V）。",
                "book", "找不到对应的账簿信息（组织编码：A；账簿类型编码：U）。",
                "period", "取不到“期间”，请检查公式的期间设置是否正确。",
                "item", "公式设置的现金流量项目不存在，请检查。",
                "dimension", "无法解析的核算维度（编码：area），请检查公式。");
        messages.forEach((key, message) -> {
            assertEquals(false, answer.get(key).get("success"), key);
            assertEquals(message, answer.get(key).get("failmsg"), key);
        });
    }

    @Test
    void yearToDateReadsFromPeriodOneWhereMonthReadsTheOnePeriod() throws IOException {
        Map<String, List<String>> param = Map.of("k1", args("A", "B", "T", "I1", "IN", "3"));
        // The same formula: the month report reads period 3 alone (700), while the year to date
        // reads periods 1 to 3 (800).
        assertEquals(Map.of("", 700L), calculate(true, Map.of(), param).get("k1").get("v"));
        assertEquals(Map.of("", 800L), calculate(false, Map.of(), param).get("k1").get("v"));
    }

    @Test
    void wholeDimensionFloatKeepsTheRowsThatHaveAValue() throws IOException {
        // Only proj floats, so the amounts of counter orgs B and C fall into the same key, and
        // rows whose proj column is null are dropped.
        Map<String, Map<String, Object>> answer = calculate(true, Map.of("k1", List.of("proj")),
                Map.of("k1", args("A", "B,C", "T", "I1,I2", "OUT", "3")));
        assertEquals(Map.of("P1", 55L), answer.get("k1").get("v"));
    }
}
