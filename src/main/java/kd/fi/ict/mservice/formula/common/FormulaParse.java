/*
 * Parses a JSON formula request into typed formula objects grouped by mark key, and sends any
 * formula that cannot be built to a subclass failure hook. The constructor reads formulaName and
 * the commParam, ref_param and float_param maps into one shared FormulaCommon. It then walks the
 * param map, whose values are lists of string arguments keyed by formula key. A list that is long
 * enough goes to getFormulaInstance and is filed under its getMarkKey(); a short list or a
 * FormulaException goes to buildFailResult. Both hooks run inside this constructor, before any
 * subclass field initializers run.
 */
package kd.fi.ict.mservice.formula.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.JSONUtils;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;

public abstract class FormulaParse<T extends BaseFormula> {

    private final FormulaCommon fCommon;
    private final Map<String, List<T>> bookFormulasMap = new HashMap<>();
    private final Map<String, Map<String, Object>> resultMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    public FormulaParse(String formulasStr) throws IOException {
        Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(formulasStr, Map.class);
        Map<String, Object> commParamMap = (Map<String, Object>) acctMap.get("commParam");
        Map<String, Object> refParamMap = (Map<String, Object>) acctMap.get("ref_param");
        Map<String, Set<String>> floatParamMap = (Map<String, Set<String>>) acctMap.get("float_param");
        String formulaName = (String) acctMap.get("formulaName");
        fCommon = new FormulaCommon(formulaName, commParamMap, refParamMap, floatParamMap);
        Map<String, Object> fParams = (Map<String, Object>) acctMap.get("param");

        // 判断最小参数个数
        int minParamSize = 0;
        // ICTACCT needs 10 arguments and ICTCF needs 8; any other name keeps a minimum of 0, so
        // every list passes the size check.
        if ("ICTACCT".equalsIgnoreCase(formulaName)) {
            minParamSize = 10;
        } else if ("ICTCF".equalsIgnoreCase(formulaName)) {
            minParamSize = 8;
        }

        // Copied into an effectively final local because the lambda cannot capture minParamSize,
        // which is reassigned above.
        int finalMinParamSize = minParamSize;
        fParams.forEach((fKey, fParam) -> {
            try {
                // 判断参数个数
                List<String> fParamlst = (List<String>) fParam;
                if (fParamlst.size() >= finalMinParamSize) {
                    T fInstance = getFormulaInstance(fCommon, fKey, fParamlst);
                    String bookStr = fInstance.getMarkKey();
                    // Formulas that return equal mark keys are appended to the same list, which is
                    // created on first use.
                    bookFormulasMap.computeIfAbsent(bookStr, v -> new ArrayList<>()).add(fInstance);
                } else {
                    this.buildFailResult(fKey,
                            String.format(
                                    ResManager.loadKDString("公式传参数量不符合要求（要求：至少%1$d个；实际：%2$d个）。",
                                            "FormulaParse_0", "fi-ict-mservice", new Object[0]),
                                    finalMinParamSize, fParamlst.size()));
                }
            } catch (FormulaException e) {
                // Only FormulaException is caught here; a failure for one key is recorded and the
                // loop goes on with the remaining keys.
                buildFailResult(fKey, e.getMessage());
            }
        });
    }

    /**
     * @Description 子类获取具体公式类型对象（如科目、现金流量项目）
     * @param fCommon 公式公共信息
     * @param fKey 公式key
     * @param fParams 公式参数集合
     * @return 科目、现金流量项目公式对象
     */
    public abstract T getFormulaInstance(FormulaCommon fCommon, String fKey, List<String> fParams);

    /**
     * @Description 解析错误时自定义参数（字段）内容
     * @param fKey 公式key
     * @param message 错误信息
     */
    public abstract void buildFailResult(String fKey, String message);

    public FormulaCommon getfCommon() {
        return fCommon;
    }

    public Map<String, List<T>> getBookFormulasMap() {
        return bookFormulasMap;
    }

    /**
     * Returned directly rather than copied, so anything a caller or subclass puts in it is shared
     * with this object.
     */
    public Map<String, Map<String, Object>> getResultMap() {
        return resultMap;
    }
}
