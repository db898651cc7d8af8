/*
 * Writes a JSON object to a table on whichever data source the injected JdbcTemplate reaches. It
 * inserts when id is absent or null, and otherwise updates only the keys present in the object.
 */
package com.af.v4.system.common.jpa.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体保存，作用于当前数据源
 */
@Service
public class EntityService {

    private static final String ID = "id";

    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 部分保存：没有 id 时插入，有 id 时只更新给出的列
     */
    public void partialSave(String tableName, JSONObject entity) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Every key except id becomes a column, and JSONObject.NULL is sent as SQL null. Columns
        // and values are filled in the same loop, so their positions line up.
        for (String column : entity.keySet()) {
            if (!ID.equals(column)) {
                columns.add(column);
                values.add(JSONObject.NULL.equals(entity.get(column)) ? null : entity.get(column));
            }
        }
        // isNull is true for both a missing id and an explicit null id, so both cases insert.
        if (entity.isNull(ID)) {
            // Example: {name:"a", age:3} for table t gives insert into t (name, age) values (?,
            // ?), with columns in keySet order.
            String sql = "insert into " + tableName + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", columns.stream().map(c -> "?").toList()) + ")";
            jdbcTemplate.update(sql, values.toArray());
        } else {
            // The id is appended last to match the trailing where placeholder, e.g. update t set
            // name = ?, age = ? where id = ?. An update that matches no row is not reported.
            values.add(entity.get(ID));
            String sql = "update " + tableName + " set " + String.join(", ", columns.stream().map(c -> c + " = ?").toList())
                    + " where " + ID + " = ?";
            jdbcTemplate.update(sql, values.toArray());
        }
    }
}
