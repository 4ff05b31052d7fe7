/*
 * Reads the cash-flow reconciliation amounts (entity "cfpuchamt"): one row per org, book type,
 * period, cash-flow item, counter org and dimension group (assgrp), with the columns inflow and
 * outflow. Period ids grow with time, so the periods from begin to end are a range of ids.
 */
package kd.fi.ict.puchamt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;

public class CfPuchAmtQueryExecutor {

    private static final CfPuchAmtQueryExecutor INSTANCE = new CfPuchAmtQueryExecutor();

    public static CfPuchAmtQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getCfPuchAmt(CfPuchAmtQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.stream(param.getOrgIds()).boxed().collect(Collectors.toSet())));
        filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
        filters.add(new QFilter("period", ">=", param.getBeginPeriodId()));
        filters.add(new QFilter("period", "<=", param.getEndPeriodId()));
        if (param.getFilters() != null) {
            filters.addAll(Arrays.asList(param.getFilters()));
        }
        return QueryServiceHelper.queryDataSet("cfpuchamt", param.getSelector(), filters.toArray(new QFilter[0]));
    }
}
