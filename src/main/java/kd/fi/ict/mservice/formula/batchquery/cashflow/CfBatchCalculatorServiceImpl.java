/*
 * Evaluates a batch of cash-flow fetch formulas passed in as one parameter string and returns a
 * JSON text that holds one result per formula. The parser groups formulas by book, and all groups
 * are flattened into one list. A shared batch context, built from the common part and that whole
 * list, supplies the org, book type, account book, period, cash-flow item and assist-dimension
 * lookups used by every later step. Each formula is validated in a fixed order, and the first
 * failure is stored on the formula so its query is skipped. A valid formula has its amounts
 * queried, left-joined and filtered by assist dimensions, and summed per float key into the
 * formula's own result map, which getResult finally serializes keyed by formula key.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.ICalculatorService;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;
import kd.fi.ict.mservice.formula.common.fcf.CfFetchType;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.puchamt.CfPuchAmtQueryExecutor;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;

/**
 * 现金流量取数批查
 *
 */
public class CfBatchCalculatorServiceImpl implements ICalculatorService {

    /**
     * Shared by every step to log parameters, results and elapsed times.
     */
    private static final Log LOGGER = LogFactory.getLog(CfBatchCalculatorServiceImpl.class);

    /**
     * Any exception during parsing, validation, querying or summing is logged and swallowed, so
     * the caller receives null instead of JSON; per-formula validation failures appear inside the
     * JSON instead.
     */
    @Override
    public String getCalculatorResult(String param) {
        String resultStr = null;
        try {
            LOGGER.info("ictcf 取数参数:{}", param);
            long beforeTime = System.currentTimeMillis();
            CfFloatFormulaParse parser = new CfFloatFormulaParse(param);
            // 公式解析（组合各唯一维度值）
            List<CfFloatFormula> legalFormulaList = new ArrayList<>(8);
            // The order of this flattened list is the order used for validation, querying and
            // result building.
            parser.getBookFormulasMap().values().forEach(legalFormulaList::addAll);
            // 公式批查的批查数据上下文
            CfBatchQueryContext context = new CfBatchQueryContext(parser.getfCommon(), legalFormulaList);

            // 校验 + 取数 开始
            for (CfFloatFormula formula : legalFormulaList) {
                // step 1: 公式参数校验
                formula.setErrorMsg(checkFormula(context, formula));
                // The error message stored just above also acts as the skip flag, and getResult
                // later reads the same field to choose between success and failure output.
                if (StringUtils.isNotBlank(formula.getErrorMsg())) {
                    continue;
                }
                // step 2: 查询取得数据
                DataSet balance = this.getCashFlowBalance(context, formula);

                // step 3: 公式求和
                this.sumBalance(context, formula, balance);
                balance.close();
            }

            // step 4: 构建结果集
            resultStr = getResult(parser, legalFormulaList);
            // The elapsed time covers parsing, all queries and result building.
            LOGGER.info("ictcf 取数结果： {}， 耗时：{}", resultStr, System.currentTimeMillis() - beforeTime);
        } catch (Exception e) {
            LOGGER.error("ictcf get balance exception : " + e.getMessage(), e);
        }
        return resultStr;
    }

    /**
     * 公式参数校验
     * @param ctx
     * @param formula
     * @return
     */
    private String checkFormula(CfBatchQueryContext ctx, CfFloatFormula formula) {
        // 1.组织
        String errorMsg = checkOrg(ctx.getOrgNumberToIdMap(), formula.getOrgNumber());
        // Checks stop at the first failure, so only one message is kept per formula; passing the
        // account book check guarantees that queryBalanceJoinAssist later finds a non-null book
        // under the same org*bookType key.
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 2.对方组织
        errorMsg = checkOpOrg(ctx.getOrgNumberToIdMap(), formula.getOpOrgNumberSet());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 3.账簿类型
        errorMsg = checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 4.账簿 (本方组织+账簿类型)
        errorMsg = checkAccountBook(ctx.getAccountBookMap(), formula.getOrgNumber(), formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 5.期间
        errorMsg = checkPeriod(ctx.getPeriodMap(), formula.getfKey());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 6.现金流量项目
        errorMsg = checkCashFlowItem(formula.getCashFlowNumberToDynMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // 7.核算维度编码
        Set<String> allAssistNumberSet = formula.getAllAssistNumber();
        // Every assist number the formula references, whether by value, by range or by whole
        // dimension, must resolve in the context's assist map.
        errorMsg = checkAssist(allAssistNumberSet, ctx.getAssistMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // This last check's message is returned directly; a blank string means the formula is
        // valid.
        errorMsg = checkAmtCalculatorField(formula.getPuchType(), formula.getFetchType());
        return errorMsg;
    }
    
    /**
     * 校验组织
     * 
     * @param orgNumberToIdMap
     * @param orgNumber
     * @return
     */
    private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
        String errorMsg;
        // A missing key yields a localized message that contains the org number; the empty string
        // means success, because callers test with isNotBlank.
        if (!orgNumberToIdMap.containsKey(orgNumber)) {
            errorMsg = String
                    .format(ResManager.loadKDString("找不到对应组织信息（本方组织：%1$s）。",
                            "CfBatchCalculatorServiceImpl_0", "fi-ict-mservice", new Object[0]), orgNumber);
            return errorMsg;
        }
        return "";
    }

    /**
     * 校验对方组织
     * 
     * @param orgNumberToIdMap
     * @param opOrgNumberSet
     * @return
     */
    private String checkOpOrg(Map<String, Long> orgNumberToIdMap, Set<String> opOrgNumberSet) {
        // Passes as soon as any counter-org number is known; the check fails only when none is
        // known or the set is empty, and the message then lists every number comma-joined, e.g.
        // "A,B".
        for (String opOrgNumber : opOrgNumberSet) {
            if (orgNumberToIdMap.containsKey(opOrgNumber)) {
                return "";
            }
        }
        String errorMsg = String.format(
                ResManager.loadKDString("找不到对应组织信息（对方组织：%1$s）。", "CfBatchCalculatorServiceImpl_1", "fi-ict-mservice", new Object[0]),
                String.join(",", opOrgNumberSet));
        return errorMsg;
    }

    /**
     * 校验账簿类型
     * 
     * @param bookTypeNumberToIdMap
     * @param bookTypeNumber
     * @return
     */
    private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
        // The book type number must exist in the context map; only its presence is checked here.
        if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
            String errorMsg = String
                    .format(ResManager.loadKDString("找不到对应账簿类型信息（账簿类型：%1$s）。", "CfBatchCalculatorServiceImpl_2", "fi-ict-mservice", new Object[0]),
                            bookTypeNumber);
            return errorMsg;
        }
        return "";
    }

    /**
     * 校验账簿
     * 
     * @param accountBookMap
     * @param orgNumber
     * @param bookTypeNumber
     * @return
     */
    private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
        // Account books are keyed by org number, "*" and book type number, e.g. org "1001" with
        // type "01" gives "1001*01"; queryBalanceJoinAssist builds the same key.
        DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
        if (accountBookInfo == null) {
            String errorMsg = String
                    .format(ResManager.loadKDString("找不到对应的账簿信息（组织编码：%1$s；账簿类型编码：%2$s）。", "CfBatchCalculatorServiceImpl_3", "fi-ict-mservice",
                            new Object[0]), orgNumber, bookTypeNumber);
            return errorMsg;
        }
        return "";
    }

    /**
     * 校验期间
     * 
     * @param periodMap
     * @param formulaKey
     * @return
     */
    private String checkPeriod(Map<String, DynamicObject> periodMap, String formulaKey) {
        // The period map is keyed by the formula key, not by a period number.
        if (periodMap.isEmpty() || periodMap.get(formulaKey) == null) {
            String errorMsg = ResManager.loadKDString("取不到“期间”，请检查公式的期间设置是否正确。", "CfBatchCalculatorServiceImpl_4",
                    "fi-ict-mservice", new Object[0]);
            return errorMsg;
        }
        return "";
    }

    /**
     * 校验现金流量项目
     * 
     * @param cashNumberToDynMap
     * @return
     */
    private String checkCashFlowItem(Map<String, DynamicObject> cashNumberToDynMap) {
        // Mutates the formula's own map by removing unresolved items, so the id collection in
        // queryBalanceJoinAssist only sees non-null objects; the check fails only when no item
        // remains, so a partly unresolved list still passes.
        cashNumberToDynMap.entrySet().removeIf(accountNumberToDynEntry -> accountNumberToDynEntry.getValue() == null);
        if (cashNumberToDynMap.isEmpty()) {
            String errorMsg = ResManager.loadKDString("公式设置的现金流量项目不存在，请检查。", "CfBatchCalculatorServiceImpl_5",
                    "fi-ict-mservice", new Object[0]);
            return errorMsg;
        }
        return "";
    }

    /**
     * 校验核算维度
     * 
     * @param assistNumberSet
     * @param assistMap
     * @return
     */
    private String checkAssist(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap) {
        for (String assistNumber : assistNumberSet) {
            // Fails on the first assist number that has no entry in the context.
            if (assistMap.get(assistNumber) == null) {
                String errorMsg = String
                        .format(ResManager.loadKDString("无法解析的核算维度（编码：%1$s），请检查公式。", "CfBatchCalculatorServiceImpl_6", "fi-ict-mservice", new Object[0]),
                                assistNumber);
                return errorMsg;
            }
        }
        return "";
    }

    /**
     * 参数组合正确性校验
     *
     * @param puchType
     * @param fetchType
     * @return
     */
    private String checkAmtCalculatorField(PuchType puchType, String fetchType) {
        // The reconciliation type and fetch type must map to an amount-field definition;
        // queryBalanceJoinAssist and sumBalance repeat the same lookup.
        CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(puchType, fetchType);
        if (Objects.isNull(amtCalculatorField)) {
            String errorMsg = ResManager.loadKDString("“对账类型”和“取数类型”为错误组合。", "CfBatchCalculatorServiceImpl_7",
                    "fi-ict-mservice", new Object[0]);
            return errorMsg;
        }
        return "";
    }

    /**
     * 获取余额
     *
     * @param ctx
     * @param formula
     * @return
     */
    private DataSet getCashFlowBalance(CfBatchQueryContext ctx, CfFloatFormula formula) {
        long startTime = System.currentTimeMillis();
        // Only wraps the query with timing; the returned set is already joined and filtered by
        // assist dimensions.
        DataSet balance = this.queryBalanceJoinAssist(ctx, formula);
        long endTime = System.currentTimeMillis();
        LOGGER.info("get cashflow balance cost time：" + (endTime - startTime));
        return balance;
    }

    /**
     * 查询余额并关联核算维度
     * @param ctx
     * @param formula
     * @return
     */
    private DataSet queryBalanceJoinAssist(CfBatchQueryContext ctx, CfFloatFormula formula) {
        CfPuchAmtQueryParam cfParam = new CfPuchAmtQueryParam();
        // 查询字段 
        StringBuilder selectFields = new StringBuilder("cfitem, oporg, assgrp");
        CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(formula.getPuchType(),
                formula.getFetchType());
        if (amtCalculatorField != null) {
            // Appends the amount columns for this fetch type, e.g. fields a and b give "cfitem,
            // oporg, assgrp,a,b".
            for (String calField : amtCalculatorField.getCalFields()) {
                selectFields.append(",").append(calField);
            }
        }
        cfParam.setSelector(selectFields.toString());
        // 1 组织
        Map<String, Long> orgNumberToIdMap = ctx.getOrgNumberToIdMap();
        // Validation guarantees the org number is present, so the 0L default does not occur for
        // checked formulas.
        Long orgId = orgNumberToIdMap.getOrDefault(formula.getOrgNumber(), 0L);
        cfParam.setOrgIds(new long[]{orgId});
        // 2 对方组织
        Set<Long> opOrgIdSet = new HashSet<>(formula.getOpOrgNumberSet().size());
        for (String opOrgNumber: formula.getOpOrgNumberSet()) {
            // Unknown counter-org numbers become 0L in the in-filter, and duplicate ids collapse
            // in the set.
            opOrgIdSet.add(orgNumberToIdMap.getOrDefault(opOrgNumber, 0L));
        }
        // The counter-org filter is placed into the parameter's filter array ahead of the
        // cash-flow item filter.
        if (cfParam.getFilters() == null) {
            cfParam.setFilters(new QFilter[] {
                    new QFilter("oporg", "in", opOrgIdSet)
            });
        } else {
            List<QFilter> filterList = Arrays.asList(cfParam.getFilters());
            filterList.add(new QFilter("oporg", "in", opOrgIdSet));
            cfParam.setFilters(filterList.toArray(new QFilter[0]));
        }
        // 3 账簿类型
        DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
        // The account book is non-null here because checkAccountBook passed; only its bookstype id
        // is used.
        cfParam.setBookTypeId(accountBookInfo.getLong("bookstype.id"));
        // 4、5 期间
        cfParam.setBeginPeriodId(formula.getStartPeriodId());
        cfParam.setEndPeriodId(formula.getEndPeriodId());
        // 6.现金流量项目
        Set<Long> cashFlowIdSet = formula.getCashFlowNumberToDynMap().values().stream()
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toSet());
        // The filters are copied into an ArrayList so the cash-flow item filter can be appended
        // after the existing ones.
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(cfParam.getFilters()));
        filterList.add(new QFilter("cfitem", "in", cashFlowIdSet));
        cfParam.setFilters(filterList.toArray(new QFilter[0]));
        // 查询余额
        DataSet balance = CfPuchAmtQueryExecutor.getInstance().getCfPuchAmt(cfParam);
        // 余额 join 核算维度
        balance = balanceJoinAssist(balance, ctx, formula);
        // 按核算维度过滤
        Set<String> allAssistNumberSet = formula.getAllAssistNumber();
        // The join keeps every row, and this step then drops rows whose assist values do not match
        // the formula.
        balance = AcctUtil.filterBalanceByAssist(balance, allAssistNumberSet, ctx.getAssistMap());
        return balance;
    }

    /**
     * 余额与核算维度 join
     * @param balance
     * @param ctx
     * @param formula
     * @return
     */
    private DataSet balanceJoinAssist(DataSet balance, CfBatchQueryContext ctx, CfFloatFormula formula) {
        // 获取该公式所需的核算辅助数据集
        Map<String, DataSet> flexFieldToHgMap = getHgByFlexField(ctx, formula);
        // 与余额数据join
        for (Map.Entry<String, DataSet> flexFieldToHgEntry : flexFieldToHgMap.entrySet()) {
            // Each entry adds one flex field's columns to the balance, so the entries are applied
            // one after another.
            String flexField = flexFieldToHgEntry.getKey();
            DataSet assistDataSet = flexFieldToHgEntry.getValue();
            if (assistDataSet != null) {
                // Joins against a copy rather than the data set held in the map.
                assistDataSet = assistDataSet.copy();
                // Balance columns are re-read on each pass because every earlier join added assist
                // columns that must carry forward.
                List<String> balFields = AcctUtil.getDataSetCols(balance);
                List<String> assistList = AcctUtil.getDataSetCols(assistDataSet);
                // hg is dropped from the assist side so the join key is not duplicated; the
                // balance keeps assgrp.
                assistList.remove("hg");
                // 余额左join核算值，不会丢失数据
                balance = balance
                        .join(assistDataSet, JoinType.LEFT)
                        .on("assgrp", "hg")
                        .select(balFields.toArray(new String[0]), assistList.toArray(new String[0]))
                        .finish();
            } else {
                // With no assist data for this flex field, a null column is still added so later
                // filtering and key building find the column.
                balance = balance.addNullField(flexField);
            }
        }
        return balance;
    }

    /**
     * 获取该公式取数维度需要的核算辅助数据集，按维度取数
     * @param ctx
     * @param formula
     * @return Map<flexField, hgDataSet>
     */
    private Map<String, DataSet> getHgByFlexField(CfBatchQueryContext ctx, CfFloatFormula formula) {
        // 辅助基础信息
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        // Both tables map org number and assist number to a map from value number, or range value,
        // to a set of ids.
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
        Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();

        // The context map of flexField to hg data set is shared by all formulas; it is never
        // filtered in place, only copied.
        Map<String, DataSet> allFlexFieldToHgMap = ctx.getFlexFieldToHgMap();
        // 需要取数的
        Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);
        // 同一维度的具体值与区间值的id合在一起
        Map<String, Set<Object>> flexFieldToIdSetMap = new HashMap<>(8);
        // 本方组织
        String orgNumber = formula.getOrgNumber();
        // 具体核算维度值
        Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> valueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            // Unknown assists and empty value lists are skipped, so such a dimension adds no
            // filter here.
            if (assistDyn == null || CollectionUtils.isEmpty(valueNumberList)) {
                continue;
            }
            String flexField = assistDyn.getString("flexfield");
            // 把同个维度的值id集合起来
            Set<Object> assistValueIdSet = flexFieldToIdSetMap.computeIfAbsent(flexField, v -> new HashSet<>());
            for (String valueNumber : valueNumberList) {
                if (assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber) == null) {
                    continue;
                }
                assistValueIdSet.addAll(assistValueNumberToIdTable
                        .get(orgNumber, assistNumber)
                        .get(valueNumber));
            }
            DataSet dataSet = allFlexFieldToHgMap.get(flexField);
            if (dataSet != null) {
                DataSet copyDataSet = dataSet.copy();
                Map<String, Object> flexValsMap = new HashMap<>(8);
                flexValsMap.put("var1", assistValueIdSet);
                // The filter expression binds var1 to the id set; an empty set keeps no hg rows.
                flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
            } else {
                // A null value makes balanceJoinAssist add a null column for this flex field.
                flexFieldToHgMap.put(flexField, null);
            }
        }
        //区间
        Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
        // Range values follow the same pattern as specific values, but resolve ids through the
        // range table.
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn == null || CollectionUtils.isEmpty(rangeValueList)) {
                continue;
            }
            String flexField = assistDyn.getString("flexfield");
            // 把同个维度的值id集合起来
            Set<Object> rangeValueIdSet = flexFieldToIdSetMap.computeIfAbsent(flexField, v -> new HashSet<>());
            for (String rangeValue : rangeValueList) {
                if (assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue) == null) {
                    continue;
                }
                rangeValueIdSet.addAll(assistRangeValToIdTable
                        .get(orgNumber, assistNumber)
                        .get(rangeValue));
            }
            DataSet dataSet = allFlexFieldToHgMap.get(flexField);
            if (dataSet != null) {
                DataSet copyDataSet = dataSet.copy();
                Map<String, Object> flexValsMap = new HashMap<>(8);
                flexValsMap.put("var1", rangeValueIdSet);
                // When a flex field appears both by value and by range, the id set holds both, and
                // this filter replaces the earlier entry for that flex field.
                flexFieldToHgMap.put(flexField, copyDataSet.filter(flexField + " in var1 ", flexValsMap));
            } else {
                flexFieldToHgMap.put(flexField, null);
            }
        }
        // 不针对具体值的，取上下文中的全部数据
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
        // Whole-dimension assists put an unfiltered copy, replacing any value or range filter
        // already stored for the same flex field.
        for (String assistNumber : allValueAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                DataSet dataSet = allFlexFieldToHgMap.get(flexField);
                DataSet copyDataSet = null;
                if (dataSet != null) {
                    copyDataSet = dataSet.copy();
                }
                flexFieldToHgMap.put(flexField, copyDataSet);
            }
        }
        return flexFieldToHgMap;
    }

    /**
     * 公式求和
     * 
     * @param ctx
     * @param formula
     * @param balance
     */
    private void sumBalance(CfBatchQueryContext ctx, CfFloatFormula formula, DataSet balance) {
        long startTime = System.currentTimeMillis();
        Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
        // Selects the formula's org row: assist number, then value id, then the set of value
        // numbers.
        Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
        // 组织id-number
        Map<Long, String> orgIdToNumberMap = new HashMap<>(8);
        // Inverts the org map so that counter-org ids in balance rows can be turned back into
        // numbers.
        for (Map.Entry<String, Long> orgNumberToIdEntry : ctx.getOrgNumberToIdMap().entrySet()) {
            orgIdToNumberMap.put(orgNumberToIdEntry.getValue(), orgNumberToIdEntry.getKey());
        }
        CfFetchType.AmtCaluatorField amtCalculatorField = CfFetchType.getAmtFieldByType(formula.getPuchType(),
                formula.getFetchType());
        Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
        for (Row row : balance) {
            // Builds one or more assist value combinations for this row from the formula's float
            // types.
            Set<Map<String, Object>> assistValueKeys = AcctUtil.buildAssistValueKeys(formula.getFloatTypeNumberList(),
                    ctx.getAssistMap(), row, assistValIdToNumMap);
            // 选取某个取数类型的金额列，并做计算（加减）
            BigDecimal amtRow = CfFetchType.rowCountByFetchType(row, amtCalculatorField);
            // A counter-org id that is absent from the map gives a null number in the key.
            String opOrgNumber = orgIdToNumberMap.get(row.getLong("oporg"));
            Set<FormulaFloatKey> formulaFloatKeySet =
                    AcctUtil.buildFormulaFloatKey(opOrgNumber, assistValueKeys);
            for (FormulaFloatKey formulaFloatKey : formulaFloatKeySet) {
                // Amounts accumulate per key across rows, e.g. rows of 100 and -30 on the same key
                // give 70; each row adds to every key it produces.
                BigDecimal amount = resultMap.computeIfAbsent(formulaFloatKey, key -> BigDecimal.ZERO);
                amount = amount.add(amtRow);
                resultMap.put(formulaFloatKey, amount);
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("sum balance cost all time：" + (endTime - startTime));
    }

    /**
     * 构建返回结果（JSON）
     *
     * @return
     */
    private String getResult(CfFloatFormulaParse parser, List<CfFloatFormula> formulas) {
        try {
            // Entries are written under the formula key, so a later formula with the same key
            // overwrites an earlier one.
            Map<String, Map<String, Object>> resultMap = parser.getResultMap();
            for (CfFloatFormula formula : formulas) {
                Map<String, Object> acctValueMap = new HashMap<>(8);
                // 校验无失败原因
                if (StringUtils.isBlank(formula.getErrorMsg())) {
                    // v maps each float key string to its summed amount.
                    acctValueMap.put("v", this.getAmountResult(formula));
                    acctValueMap.put("success", true);
                    acctValueMap.put("failmsg", null);
                    // index is 0 when oporg is one of the float types, otherwise -1.
                    acctValueMap.put("index", formula.getFloatTypeNumberList().contains("oporg") ? 0 : -1);
                } else {
                    acctValueMap.put("v", null);
                    acctValueMap.put("success", false);
                    acctValueMap.put("failmsg", formula.getErrorMsg());
                }
                resultMap.put(formula.getfKey(), acctValueMap);
            }
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            LOGGER.error("ICTCF float getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // A JSON failure is rethrown as a business exception, which getCalculatorResult
            // catches and logs, returning null.
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 获得公式计算的结果
     * @param formula
     * @return
     */
    private Map<String, BigDecimal> getAmountResult(CfFloatFormula formula) {
        // Renders each float key as its float-type values joined by "|" in list order, e.g. types
        // [oporg, X] with counter-org C01 and value V1 give "C01|V1".
        Map<FormulaFloatKey, BigDecimal> resultMap = formula.getResultMap();
        Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());
        List<String> floatTypeNumberList = formula.getFloatTypeNumberList();
        for (Map.Entry<FormulaFloatKey, BigDecimal> resultEntry : resultMap.entrySet()) {
            FormulaFloatKey floatValueKey = resultEntry.getKey();
            BigDecimal resultAmount = resultEntry.getValue();
            StringBuilder floatKey = new StringBuilder();
            for (String floatTypeNumber : floatTypeNumberList) {
                if ("oporg".equals(floatTypeNumber)) {
                    floatKey.append(floatValueKey.getOpOrgNumber()).append("|");
                } else {
                    floatKey.append(floatValueKey.getAssistKey().get(floatTypeNumber)).append("|");
                }
            }
            // Removes the trailing "|" left by the loop; a formula with no float types keeps its
            // one figure under the empty key.
            if (floatKey.length() > 0) {
                floatKey.delete(floatKey.length() - 1, floatKey.length());
            }
            // Distinct keys that render to the same string, such as keys differing only outside
            // the float types, have their amounts added together.
            assistToResultMap.put(floatKey.toString(), assistToResultMap.containsKey(floatKey.toString()) ? assistToResultMap.get(floatKey.toString()).add(resultAmount) : resultAmount);
        }
        return assistToResultMap;
    }
}
