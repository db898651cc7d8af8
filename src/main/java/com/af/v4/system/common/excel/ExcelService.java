/*
 * Reads the first sheet of a workbook with Apache POI. The first row is the header, and each
 * requested title is found by matching the header's trimmed text. Each later row becomes a map
 * from the title's position in the request to the cell's formatted text.
 */
package com.af.v4.system.common.excel;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.springframework.stereotype.Service;

/**
 * Excel 读取（Apache POI）
 */
@Service
public class ExcelService implements IExcelServiceProxy {

    @Override
    public List<Map<Integer, String>> importExcel(InputStream inputStream, JSONArray titles) {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> headerColumns = new HashMap<>();
            for (Cell cell : sheet.getRow(sheet.getFirstRowNum())) {
                // If two header cells have the same trimmed text, the later column wins.
                headerColumns.put(formatter.formatCellValue(cell).trim(), cell.getColumnIndex());
            }
            int[] columnIndexes = new int[titles.length()];
            for (int i = 0; i < titles.length(); i++) {
                // The request titles are not trimmed, so they must match the trimmed header
                // exactly. One missing title aborts the whole import.
                Integer column = headerColumns.get(titles.getString(i));
                if (column == null) {
                    throw new ServiceException("Excel中缺少列：" + titles.getString(i));
                }
                columnIndexes[i] = column;
            }
            List<Map<Integer, String>> rows = new ArrayList<>();
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Rows that are physically absent are skipped, so the list positions need not
                // match sheet row numbers.
                if (row == null) {
                    continue;
                }
                Map<Integer, String> data = new HashMap<>();
                for (int i = 0; i < columnIndexes.length; i++) {
                    // Missing cells come back as empty text from DataFormatter. The keys are title
                    // indexes, so titles ["name","age"] give keys 0 and 1.
                    data.put(i, formatter.formatCellValue(row.getCell(columnIndexes[i])));
                }
                rows.add(data);
            }
            return rows;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked; try-with-resources still closes the workbook.
            throw new UncheckedIOException(e);
        }
    }
}
