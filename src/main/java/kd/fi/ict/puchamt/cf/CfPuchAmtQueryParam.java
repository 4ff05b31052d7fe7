/*
 * What to read of the cash-flow reconciliation amounts: the columns, the orgs, the book type, the
 * periods from begin to end and further filters (null until set).
 */
package kd.fi.ict.puchamt.cf;

import kd.bos.orm.query.QFilter;

public class CfPuchAmtQueryParam {

    private String selector;
    private long[] orgIds;
    private QFilter[] filters;
    private Long bookTypeId;
    private Long beginPeriodId;
    private Long endPeriodId;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getBeginPeriodId() {
        return beginPeriodId;
    }

    public void setBeginPeriodId(Long beginPeriodId) {
        this.beginPeriodId = beginPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }
}
