package com.jalvirex.base.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's page of rows: the rows of one page with its page figures.
 */
public class DBPage {

    private int currPage;

    private int pageCount;

    private int totalRows;

    private List data = new ArrayList();

    public DBPage(int currPage, int pageCount) {
        this.currPage = currPage;
        this.pageCount = pageCount;
    }

    public int getCurrPage() {
        return currPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }
}
