/*
 * Stores uploaded files under the configured upload directory with random names, and keeps one
 * t_files row per file with the original name, disk path, size and metadata. Upload writes the
 * file first, then inserts the row, and returns that row read back by its generated id. Delete
 * reads the row, removes the disk file, then removes the row. Only the local mode is handled; any
 * other mode returns a failed result before disk or table is touched.
 */
package com.af.v4.system.common.file.service;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件资源：文件存于本服务器的上传目录，记录存于 t_files
 */
@Service
public class FileService {

    /**
     * 存于本服务器磁盘的上传模式
     */
    public static final String LOCAL_MODE = "local";

    private final JdbcTemplate jdbcTemplate;
    private final Path uploadDir;

    public FileService(JdbcTemplate jdbcTemplate, @Value("${af.upload-dir}") String uploadDir) {
        this.jdbcTemplate = jdbcTemplate;
        this.uploadDir = Path.of(uploadDir);
    }

    public FileUploadResult uploadFile(MultipartFile file, String mode, String operator, String formType, String useType) {
        if (!LOCAL_MODE.equals(mode)) {
            return new FileUploadResult(false, "不支持的上传模式：" + mode);
        }
        String fileName = file.getOriginalFilename();
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // The stored name is a 32-character hex UUID plus the original extension taken from the
        // last dot, so report.v2.pdf keeps .pdf. A null name, or a name with no dot, gets no
        // extension.
        String realName = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : fileName.substring(dot));
        // This absolute path is stored in f_downloadpath, and deleteFile later deletes the file at
        // it.
        Path target = uploadDir.resolve(realName).toAbsolutePath();
        try {
            // Creates the directory, and any missing parents, on first use.
            Files.createDirectories(uploadDir);
            file.transferTo(target);
        } catch (IOException e) {
            // Turns the I/O failure into a ServiceException, so GlobalExceptionHandler reports it
            // to web callers with code 500.
            throw new ServiceException("文件保存失败：" + e.getMessage());
        }
        // Asks the driver for the generated key so the new row can be read back by its id.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement("insert into t_files (f_filename, f_real_name, f_downloadpath, "
                    + "f_filesize, f_filetype, f_operator, f_form_type, f_use_type, f_upload_mode, f_uploaddate) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, fileName);
            ps.setString(2, realName);
            ps.setString(3, target.toString());
            ps.setLong(4, file.getSize());
            ps.setString(5, file.getContentType());
            ps.setString(6, operator);
            ps.setString(7, formType);
            ps.setString(8, useType);
            ps.setString(9, mode);
            ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            return ps;
        }, keyHolder);
        // getKey expects exactly one generated key column. intValue narrows it to the Integer that
        // getFileById takes, and the result data is the fresh row as a map.
        return new FileUploadResult(true, getFileById(keyHolder.getKey().intValue()).toMap());
    }

    public FileUploadResult deleteFile(Integer id, String mode) {
        JSONObject file = getFileById(id);
        // queryOne returns an empty JSONObject, not null, when no row matches.
        if (file.isEmpty()) {
            return new FileUploadResult(false, "文件不存在：" + id);
        }
        // A null mode falls back to the mode recorded at upload time.
        String deleteMode = mode == null ? file.getString("f_upload_mode") : mode;
        if (!LOCAL_MODE.equals(deleteMode)) {
            return new FileUploadResult(false, "不支持的删除模式：" + deleteMode);
        }
        try {
            // A disk file that is already gone is tolerated, and the row is still deleted.
            Files.deleteIfExists(Path.of(file.getString("f_downloadpath")));
        } catch (IOException e) {
            throw new ServiceException("文件删除失败：" + e.getMessage());
        }
        jdbcTemplate.update("delete from t_files where id = ?", id);
        return new FileUploadResult(true, file.toMap());
    }

    public JSONObject getFileByRealName(String realName) {
        return queryOne("select * from t_files where f_real_name = ?", realName);
    }

    public JSONObject getFileByFileName(String fileName) {
        return queryOne("select * from t_files where f_filename = ?", fileName);
    }

    public JSONObject getFileById(Integer id) {
        return queryOne("select * from t_files where id = ?", id);
    }

    private JSONObject queryOne(String sql, Object param) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, param);
        // Only the first matching row is used. Lookups by original file name can match several
        // rows, since upload does not check that names are unique.
        return rows.isEmpty() ? new JSONObject() : new JSONObject(rows.get(0));
    }

    /**
     * 上传或删除的结果：成功时 data 为文件记录，失败时为原因
     */
    public static class FileUploadResult {

        private final boolean success;
        /**
         * Holds either a row map or a reason string, so callers check success before using it as
         * either.
         */
        private final Object data;

        public FileUploadResult(boolean success, Object data) {
            this.success = success;
            this.data = data;
        }

        public boolean getSuccess() {
            return success;
        }

        public Object getData() {
            return data;
        }
    }
}
