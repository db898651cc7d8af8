/*
 * Contract for reading a spreadsheet stream into rows keyed by title position; ExcelService
 * implements it.
 */
package com.af.v4.system.common.core.proxy.excel;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface IExcelServiceProxy {

    /**
     * 读取第一个工作表：表头行定位每个标题，每个数据行转为 标题下标 -> 单元格文本
     */
    List<Map<Integer, String>> importExcel(InputStream inputStream, JSONArray titles);
}
