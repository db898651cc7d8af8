/*
 * Exposes file records under /resource: three lookups (by real name, by file name and by id), plus
 * upload and delete. Each endpoint delegates to FileService and wraps the outcome in R. The
 * lookups return the service's JSON as a plain map. Upload and delete turn the service's
 * FileUploadResult into R.ok or R.fail according to its success flag.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.file.service.FileService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.resource.config.ResourceConfig;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/resource")
public class FileController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileController.class);

    private final FileService fileService;
    private final ResourceConfig resourceConfig;

    public FileController(FileService fileService, ResourceConfig resourceConfig) {
        this.fileService = fileService;
        this.resourceConfig = resourceConfig;
    }

    @Log(title = "根据实际文件名返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(value = "/byRealName/{realName}", produces = "application/json")
    public R<Object> getFileByRealName(@PathVariable("realName") String realName) {
        JSONObject result = fileService.getFileByRealName(realName);
        return R.ok(result.toMap());
    }

    @Log(title = "根据文件名返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(value = "/byFileName/{fileName}", produces = "application/json")
    public R<Object> getFileByFileName(@PathVariable("fileName") String fileName) {
        JSONObject result = fileService.getFileByFileName(fileName);
        return R.ok(result.toMap());
    }

    @Log(title = "根据文件id返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(value = "/byId/{id}", produces = "application/json")
    public R<Object> getFileById(@PathVariable("id") Integer id) {
        JSONObject result = fileService.getFileById(id);
        return R.ok(result.toMap());
    }

    @Log(title = "资源上传", businessType = BusinessType.OTHER)
    @PostMapping(value = "/upload", produces = "application/json")
    public R<Object> upload(@RequestParam("avatar") MultipartFile file,
                            @RequestParam(value = "resUploadMode", required = false) String resUploadMode,
                            @RequestParam("f_operator") String operator,
                            @RequestParam("formType") String formType,
                            @RequestParam("useType") String useType) {
        LOGGER.info("文件上传，文件名：{}", file.getOriginalFilename());
        // A blank or absent resUploadMode falls back to the default from ResourceConfig, so
        // clients send it only to override the mode.
        String finalResUploadMode = (resUploadMode != null && !resUploadMode.isEmpty())
                ? resUploadMode
                : resourceConfig.getResUploadMode();
        LOGGER.info("使用上传模式：{}", finalResUploadMode);

        // operator, formType and useType are required request parameters and are passed to
        // FileService unchanged.
        FileService.FileUploadResult result = fileService.uploadFile(file, finalResUploadMode, operator, formType, useType);
        if (result.getSuccess()) {
            return R.ok(result);
        }
        // On failure the result's data doubles as the error message, so the service must put a
        // non-null description there.
        return R.fail(result, result.getData().toString());
    }

    @Log(title = "资源删除", businessType = BusinessType.OTHER)
    @DeleteMapping(value = "/delete", produces = "application/json")
    public R<Object> delete(Integer id, String resDeleteMode) {
        LOGGER.info("文件删除，文件id：{}", id);
        FileService.FileUploadResult result = fileService.deleteFile(id, resDeleteMode);
        if (result.getSuccess()) {
            return R.ok(result);
        }
        // Failure reporting mirrors upload, with the result's data supplying the message text.
        return R.fail(result, result.getData().toString());
    }
}
