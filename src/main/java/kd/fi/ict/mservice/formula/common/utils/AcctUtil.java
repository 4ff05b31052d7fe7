/*
 * Helpers of the batch fetch over the amount rows: their columns, the filter on the dimensions a
 * formula names, and the float keys a row adds its amount to.
 */
package kd.fi.ict.mservice.formula.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;

/**
 * Only static helpers and no state; every input comes through the arguments.
 */
public class AcctUtil {

    /**
     * Copies into a new ArrayList, so the caller can add or remove columns without touching the
     * DataSet's array.
     */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return new ArrayList<>(Arrays.asList(dataSet.getFieldNames()));
    }

    /**
     * @Description 保留每个指定维度的列都找到值的行
     */
    public static DataSet filterBalanceByAssist(DataSet balance, Set<String> assistNumberSet,
            Map<String, DynamicObject> assistMap) {
        // Every number in the set needs an entry in assistMap. Each pass narrows the rows further,
        // so a row survives only if every named dimension column is non-null.
        for (String assistNumber : assistNumberSet) {
            balance = balance.filter(assistMap.get(assistNumber).getString("flexfield") + " is not null", null);
        }
        return balance;
    }

    /**
     * @Description 按浮动类型（oporg 之外的维度）取行中维度值编码，组合出全部维度值键
     * @return 每个组合一个 维度编码 -> 值编码；行中某浮动维度无值时为空集合
     */
    public static Set<Map<String, Object>> buildAssistValueKeys(List<String> floatTypeNumberList,
            Map<String, DynamicObject> assistMap, Row row, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
        Set<Map<String, Object>> assistValueKeys = new HashSet<>();
        // The product starts from one empty key, so with no dimension floats (only "oporg", or
        // none) the row still yields exactly one key and counts once.
        assistValueKeys.add(new HashMap<>(8));
        for (String floatTypeNumber : floatTypeNumberList) {
            if ("oporg".equals(floatTypeNumber)) {
                continue;
            }
            // Every float type other than "oporg" needs an entry in assistMap; the column read is
            // that dimension's flex field.
            Object valueId = row.get(assistMap.get(floatTypeNumber).getString("flexfield"));
            // An unknown dimension or id gives an empty set rather than null.
            Set<String> valueNumbers = assistValIdToNumMap.getOrDefault(floatTypeNumber, new HashMap<>())
                    .getOrDefault(valueId, new HashSet<>());
            Set<Map<String, Object>> nextKeys = new HashSet<>();
            // Cross product: key {dept:D1} with a proj id that maps to {P1,P2} gives
            // {dept:D1,proj:P1} and {dept:D1,proj:P2}. An empty value set empties nextKeys, and
            // every later step then keeps it empty.
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                for (String valueNumber : valueNumbers) {
                    Map<String, Object> nextKey = new HashMap<>(assistValueKey);
                    nextKey.put(floatTypeNumber, valueNumber);
                    nextKeys.add(nextKey);
                }
            }
            assistValueKeys = nextKeys;
        }
        return assistValueKeys;
    }

    /**
     * One key per dimension-value map, all with the same counter org; an empty input gives an
     * empty set.
     */
    public static Set<FormulaFloatKey> buildFormulaFloatKey(String opOrgNumber, Set<Map<String, Object>> assistValueKeys) {
        Set<FormulaFloatKey> formulaFloatKeySet = new HashSet<>(assistValueKeys.size());
        for (Map<String, Object> assistValueKey : assistValueKeys) {
            formulaFloatKeySet.add(new FormulaFloatKey(opOrgNumber, assistValueKey));
        }
        return formulaFloatKeySet;
    }
}
