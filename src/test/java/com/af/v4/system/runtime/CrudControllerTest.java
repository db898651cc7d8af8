/*
 * Integration tests for Excel import through /crud/importDataByExcel. Each test builds a workbook
 * in memory, posts it with a named import config and optional user JSON, then checks the JSON
 * answer and the rows written to t_import_test. The table is created if missing and emptied before
 * every test, so row counts start at zero. The config names importTest, importEmpty, importBefore
 * and importLogic select the behaviours the tests assert.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class CrudControllerTest {

    /**
     * User context posted as userData; the test expects its org and user fields to land in columns
     * such as f_orgid and f_operator.
     */
    private static final String USER_DATA = "{\"orgId\": \"o1\", \"orgName\": \"org\", \"depId\": \"d1\", \"depName\": \"dep\", "
            + "\"currUserId\": \"u1\", \"currUserName\": \"user\"}";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void createTable() {
        jdbcTemplate.execute("create table if not exists t_import_test (id int auto_increment primary key, f_name varchar(50), "
                + "f_date varchar(50), f_ext varchar(200), f_orgid varchar(50), f_orgname varchar(50), f_depid varchar(50), "
                + "f_depname varchar(50), f_operatorid varchar(50), f_operator varchar(50))");
        // Clears rows left by earlier tests so that savedRows counts only this test's import.
        jdbcTemplate.execute("delete from t_import_test");
    }

    /**
     * Writes each rows entry as one sheet row of string cells, with the first entry as the header;
     * a null userData leaves out the parameter entirely.
     */
    private ResultActions importExcel(String config, String userData, String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
        }
        var request = multipart("/crud/importDataByExcel")
                .file(new MockMultipartFile("file", "data.xlsx", null, out.toByteArray()))
                .param("queryParamsName", config);
        return mockMvc.perform(userData == null ? request : request.param("userData", userData));
    }

    private int savedRows() {
        return jdbcTemplate.queryForObject("select count(*) from t_import_test", Integer.class);
    }

    @Test
    void importsEveryRowIntoTheTemplateTable() throws Exception {
        // The header order differs from the data, so columns are matched by title; the 备注 note is
        // expected to be stored as JSON in f_ext, and both a date and a date-time are accepted.
        importExcel("importTest", USER_DATA, new String[]{"备注", "姓名", "日期"},
                new String[]{"n1", "张三", "2024-01-02"}, new String[]{"n2", "李四", "2024-03-04 05:06:07"})
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.successLen").value(2));
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from t_import_test where f_name = '张三'");
        assertEquals("2024-01-02", row.get("f_date"));
        assertEquals("{\"note\":\"n1\"}", row.get("f_ext"));
        assertEquals("o1", row.get("f_orgid"));
        assertEquals("user", row.get("f_operator"));
        assertEquals(2, savedRows());

        // A second import without userData still succeeds, but the org column is then left null.
        importExcel("importTest", null, new String[]{"姓名", "日期", "备注"}, new String[]{"王五", "2024-01-02", ""})
                .andExpect(jsonPath("$.code").value(200));
        assertNull(jdbcTemplate.queryForMap("select * from t_import_test where f_name = '王五'").get("f_orgid"));
    }

    @Test
    void badDateNamesRowAndTitleAndSavesNothing() throws Exception {
        // 2024-02-30 is not a real date. The error names data row 2 and the title 日期, and the
        // valid first row is not saved either, so the import is all or nothing.
        importExcel("importTest", USER_DATA, new String[]{"姓名", "日期", "备注"},
                new String[]{"张三", "2024-01-02", ""}, new String[]{"李四", "2024-02-30", ""})
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("第2行[日期]列;数据有误!"));
        assertEquals(0, savedRows());
    }

    @Test
    void configWithoutTemplateFails() throws Exception {
        // A config that defines no import columns fails with this message even when the sheet has
        // a header.
        importExcel("importEmpty", USER_DATA, new String[]{"姓名"}).andExpect(jsonPath("$.msg").value("导入失败，没有配置导入列"));
    }

    @Test
    void slotsStopOrReplaceTheDefaultSave() throws Exception {
        // The importBefore config stops the import with its own code-500 message. The importLogic
        // config replaces the default save and answers a count of 2 for two data rows, so neither
        // config writes to the table.
        importExcel("importBefore", USER_DATA, new String[]{"姓名"}, new String[]{"张三"})
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("rejected 1"));
        importExcel("importLogic", USER_DATA, new String[]{"姓名"}, new String[]{"张三"}, new String[]{"李四"})
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.count").value(2));
        assertEquals(0, savedRows());
    }
}
