/*
 * Holds the outcome of one bus call: the error number and text, and data sets stored by name,
 * whose names are listed in the order they were first stored. dataSetNum and firstDataSetName are
 * plain fields that setResult leaves unchanged.
 */
package com.jalvirex.gateway.v2.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 总线调用结果：错误号、错误信息及按名称存放的结果集（List或DBPage）
 */
public class Result {

    private int err_no = 0;

    private String err_info = "";

    private int dataSetNum = 0;

    private String firstDataSetName = "";

    /** 结果集名称，按存放顺序 */
    private List<String> dsNameArr = new ArrayList<String>();

    private Map<String, Object> resultMap = new HashMap<String, Object>();

    public int getErr_no() {
        return err_no;
    }

    public void setErr_no(int err_no) {
        this.err_no = err_no;
    }

    public String getErr_info() {
        return err_info;
    }

    public void setErr_info(String err_info) {
        this.err_info = err_info;
    }

    public int getDataSetNum() {
        return dataSetNum;
    }

    public void setDataSetNum(int dataSetNum) {
        this.dataSetNum = dataSetNum;
    }

    public String getFirstDataSetName() {
        return firstDataSetName;
    }

    public void setFirstDataSetName(String firstDataSetName) {
        this.firstDataSetName = firstDataSetName;
    }

    /**
     * 存放结果集
     * @param name 结果集名称
     * @param value List或DBPage
     */
    public void setResult(String name, Object value) {
        // A name is listed only when first stored: setResult("a",x), setResult("b",y),
        // setResult("a",z) lists a, b, with a holding z.
        if (!resultMap.containsKey(name)) {
            dsNameArr.add(name);
        }
        resultMap.put(name, value);
    }

    public Object getResult(String name) {
        return resultMap.get(name);
    }

    /**
     * Returns the list itself, so changes the caller makes show in later calls.
     */
    public List<String> getDsNameArr() {
        return dsNameArr;
    }
}
