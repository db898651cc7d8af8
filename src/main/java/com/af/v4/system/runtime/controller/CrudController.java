/*
 * Imports rows from an uploaded Excel file into database tables, following a named front-end
 * configuration fetched from LiuLiConfigService. The config's excelImportTemplate supplies column
 * titles, target field names and table names, columnJson marks which fields must hold dates, and
 * apiSlot can name logic scripts that run before, instead of, or after the default save. Each
 * spreadsheet row becomes a JSON entity, and date fields are checked across all rows before
 * anything is saved. The default save writes each entity through EntityService on the configured
 * data source. Failures are returned as R.fail rather than thrown to the client.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.date.DateTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/crud")
public class CrudController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrudController.class);

    private final EntityService entityService;
    private final LogicService logicService;
    private final LiuLiConfigService liuLiConfigService;
    private final IExcelServiceProxy excelService;

    public CrudController(EntityService entityService,
                          LogicService logicService,
                          LiuLiConfigService liuLiConfigService,
                          IExcelServiceProxy excelService) {
        this.entityService = entityService;
        this.logicService = logicService;
        this.liuLiConfigService = liuLiConfigService;
        this.excelService = excelService;
    }

    @Log(title = "通过excel导入数据", businessType = BusinessType.IMPORT)
    @PostMapping(value = "/importDataByExcel", produces = "application/json")
    public R<Object> importDataByExcel(@RequestParam("file") MultipartFile file,
                                       @RequestParam("queryParamsName") String queryParamsName,
                                       @RequestParam(value = "userData", required = false) String userDataString,
                                       @RequestParam(value = "otherParams", required = false) String otherParamsString) {
        try {
            //前端配置
            JSONObject config = liuLiConfigService.get(queryParamsName, true);

            JSONObject resultObj = new JSONObject();
            // 获取导入模板
            JSONArray excelImportTemplate = config.optJSONArray("excelImportTemplate");
            // An absent or empty template fails at once, before the uploaded stream is read.
            if (excelImportTemplate == null || excelImportTemplate.isEmpty()) {
                return R.fail("导入失败，没有配置导入列");
            }
            //api插槽
            JSONObject apiSlot = config.optJSONObject("apiSlot");

            // 用于存excel的头、格式化处理后的json列数据
            JSONArray titles = new JSONArray(), columns = new JSONArray();
            // A malformed userData or otherParams string is only logged. The import continues with
            // an empty object in its place, so audit fields and slot input are then empty.
            JSONObject userData = new JSONObject();
            // 报错 操作人信息解析错误
            if (userDataString != null && !userDataString.isEmpty()) {
                try {
                    userData = new JSONObject(userDataString);
                } catch (JSONException ignored) {
                    LOGGER.warn("操作人信息解析错误。");
                }
            }
            // 报错 otherParams 解析错误
            JSONObject otherParams = new JSONObject();
            if (otherParamsString != null && !otherParamsString.isEmpty()) {
                try {
                    otherParams = new JSONObject(otherParamsString);
                } catch (JSONException ignored) {
                    LOGGER.warn("otherParams 解析错误。");
                }
            }
            // userData is reassigned above, so this effectively final copy is the one the save
            // lambda below can capture.
            JSONObject finalUserData = userData;

            // Titles and columns from every template entry are appended in order into one flat
            // list each, so position i in both lists describes spreadsheet column i of each parsed
            // row.
            excelImportTemplate.forEach(item -> {
                JSONObject itemObj = (JSONObject) item;
                titles.putAll(itemObj.get("title"));
                columns.putAll(itemObj.get("column"));
            });

            // 将excel数据转换为二维数组
            List<Map<Integer, String>> dataList = excelService.importExcel(file.getInputStream(), titles);
            // successLen counts parsed rows, not saved ones, and is set before validation. It
            // stays in the reply only on the default save path, because the before and logic slots
            // replace resultObj.
            resultObj.put("successLen", dataList.size());

            JSONObject slotTypeJSON = new JSONObject();
            // Maps each columnJson entry, keyed by CommonTools.substringAroundFirst of its
            // dataIndex, to its slotType. Entries without a slotType count as ellipsis, which gets
            // no validation.
            Optional.ofNullable(config.optJSONArray("columnJson")).ifPresent(arr -> arr.forEach(element -> {
                JSONObject item = (JSONObject) element;
                slotTypeJSON.put(CommonTools.substringAroundFirst(item.getString("dataIndex"), "_", true, true), item.optString("slotType", "ellipsis"));
            }));
            // 字段类型校验错误信息
            StringBuilder fieldTypeValidationErrorMessage = new StringBuilder();
            // 创建一个JSONArray对象
            JSONArray datas = new JSONArray();
            // 将二维数组数据转换为entity
            for (int d = 0; d < dataList.size(); d++) {
                // Each row map is keyed by zero-based column index, and data.get(i) is null when
                // the row has no entry for index i.
                Map<Integer, String> data = dataList.get(d);
                JSONObject entity = new JSONObject();
                JSONObject realJSONColumns = new JSONObject();
                for (int i = 0; i < columns.length(); i++) {
                    final String key = columns.getString(i);

                    // 是否包含关联表信息
                    if (key.contains(".")) {
                        String[] keys = key.split("\\.");
                        String realColumnName = keys[0], childColumnName = keys[1];
                        if (!realJSONColumns.has(realColumnName)) {
                            realJSONColumns.put(realColumnName, new JSONObject());
                        }
                        realJSONColumns.getJSONObject(realColumnName).put(childColumnName, data.get(i));
                    } else {
                        final String value = data.get(i);
                        entity.put(columns.getString(i), value);

                        // Fields marked date or dateTime must pass DateTools.isValidDateTime.
                        // ellipsis and any other slot type fall through with no check.
                        String slotType = slotTypeJSON.optString(key, "ellipsis");
                        switch (slotType) {
                            case "date", "dateTime":
                                // 校验日期格式
                                if (!DateTools.isValidDateTime(value)) {
                                    // Row numbers are one-based. A bad date in the first parsed
                                    // row under title Start adds 第1行[Start]列; to the message.
                                    String errMessage = "第%d行[%s]列;".formatted(d + 1, titles.opt(i));
                                    fieldTypeValidationErrorMessage.append(errMessage);
                                }
                            case "ellipsis":
                        }
                    }
                }
                // Grouped sub-objects are stored as JSON strings so the entity stays flat. Each
                // one overwrites any plain column of the same name.
                for (String key : realJSONColumns.keySet()) {
                    entity.put(key, realJSONColumns.getJSONObject(key).toString());
                }

                datas.put(entity);
            }

            // 报错，字段类型校验失败
            if (!fieldTypeValidationErrorMessage.isEmpty()) {
                // Every row was checked before this point, so one bad date rejects the whole file
                // and nothing is saved. The message lists every failing cell.
                LOGGER.error("导入数据失败: {}", fieldTypeValidationErrorMessage);
                return R.fail(fieldTypeValidationErrorMessage + "数据有误!");
            }

            // 是否有插槽
            JSONObject slotData = new JSONObject();
            // slotData stays empty when apiSlot is missing or empty. Each slot call below first
            // requires apiSlot to contain its key, so the slots always receive the full payload.
            if (apiSlot != null && !apiSlot.isEmpty()) {
                slotData.put("config", config)
                        .put("datas", datas)
                        .put("userData", userData)
                        .put("otherParams", otherParams);
            }

            // 如果有导入数据前的插槽
            if (apiSlot != null && apiSlot.has("excelImportTemplateBefore")) {
                // The before slot's result replaces resultObj. A status of 1 aborts the import
                // with its msg, and any other status continues. A result without status makes get
                // throw, which ends in the generic failure reply.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateBefore"), slotData).toString());
                if (resultObj.get("status").toString().equals("1")) {
                    return R.fail(resultObj.optString("msg", "导入失败，数据校验失败"));
                }
            }
            // 是否有插槽
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")) {
                // A logic slot takes over saving completely, and its result becomes the response
                // body. The default table writes below do not run.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateLogic"), slotData).toString());
            } else {
                // 默认逻辑导入数据
                Map<String, String> fieldMapping = new HashMap<>();
                fieldMapping.put("f_orgid", "orgId");
                fieldMapping.put("f_orgname", "orgName");
                fieldMapping.put("f_depid", "depId");
                fieldMapping.put("f_depname", "depName");
                fieldMapping.put("f_operatorid", "currUserId");
                fieldMapping.put("f_operator", "currUserName");

                // Every row is saved once into each table named in the template, not only into the
                // table whose columns it came from.
                excelImportTemplate.forEach(importTable -> {
                    // 获取表名
                    JSONObject importTableObj = (JSONObject) importTable;
                    String tableName = importTableObj.getString("tableName");
                    LOGGER.info("导入表名：{}", tableName);

                    // 遍历 data 并为每个实体对象添加额外字段
                    datas.forEach(row -> {
                        try {
                            JSONObject saveData = (JSONObject) row;
                            for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
                                if (!saveData.has(entry.getKey())) {
                                    saveData.put(entry.getKey(), finalUserData.opt(entry.getValue()));
                                }
                            }
                            // 切换到配置的数据源（默认 master）
                            DynamicDataSource.withDataSource(
                                    config.optString("dataSourceName", "master"),
                                    () -> {
                                        // Each save runs on the data source named by the config's
                                        // dataSourceName, which defaults to master.
                                        entityService.partialSave(tableName, saveData);
                                    }
                            );
                        } catch (Exception e) {
                            // Any save error is wrapped so it can leave the forEach lambda. The
                            // outer handler then returns the generic failure message.
                            throw new RuntimeException(e);
                        }
                    });
                });
            }

            // 如果有导入数据后的插槽
            if (apiSlot != null && apiSlot.has("excelImportTemplateAfter")) {
                // The after slot's return value is ignored. It gets the same slotData, whose rows
                // carry the added audit fields when the default save ran.
                logicService.run(apiSlot.getString("excelImportTemplateAfter"), slotData);
            }

            return R.ok(resultObj.toMap(), "导入数据成功");
        } catch (LogicException le) {
            // LogicException messages from slots reach the client, while any other failure gets a
            // fixed message and is detailed only in the log.
            LOGGER.error("导入数据失败：{}", le.getStack());
            return R.fail(le.getMessage());
        } catch (Exception e) {
            LOGGER.error("导入数据失败", e);
            return R.fail("导入数据失败");
        }
    }
}
