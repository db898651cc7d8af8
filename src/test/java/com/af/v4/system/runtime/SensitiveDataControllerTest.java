/*
 * Integration tests for /sensitive decrypt and query. Cipher text is built locally, and requests
 * name the caller in the X-User-Id and X-User-Name headers. The admin user 1 gets plain text plus
 * an audit row keyed by the cipher text, while user 2 or no user gets code 403 with empty data;
 * bad input answers with a message.
 */
package com.af.v4.system.runtime;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SensitiveDataControllerTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The cipher text made by hand: Base64 of the UTF-8 bytes, each letter swapped for the one at
     * the same place in the shuffled alphabet.
     */
    private static String encrypt(String plainText) {
        String base64 = Base64.getEncoder().encodeToString(plainText.getBytes(StandardCharsets.UTF_8));
        String from = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String to = "aPe3u9cmWLQNrBwHxEM6hvUtyzZCD0JVRkqjbg7l8Y1OdXIFA2n/ofpsK45GST+i";
        StringBuilder cipher = new StringBuilder();
        for (char c : base64.toCharArray()) {
            // Base64 padding '=' is kept as is, because it is not in the alphabet and indexOf
            // would give -1.
            cipher.append(c == '=' ? c : to.charAt(from.indexOf(c)));
        }
        return cipher.toString();
    }

    private ResultActions post(String path, String userId, String body) throws Exception {
        var request = MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(body);
        // Without a user id no identity headers are sent, which the tests treat as an anonymous
        // caller.
        if (userId != null) {
            request.header("X-User-Id", userId).header("X-User-Name", "user" + userId);
        }
        return mockMvc.perform(request);
    }

    /**
     * Counts audit rows by cipher text; random plain text makes each test's cipher text unique, so
     * rows from earlier runs do not affect the count.
     */
    private int auditRows(String cipherText) {
        return jdbcTemplate.queryForObject("select count(*) from t_audit_log where f_cipher_data = ?", Integer.class, cipherText);
    }

    @Test
    void adminDecryptsAndIsAudited() throws Exception {
        String plainText = "张三 " + UUID.randomUUID();
        String cipherText = encrypt(plainText);
        post("/sensitive/decrypt", "1", "{\"cipherText\": \"" + cipherText + "\"}")
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.plainText").value(plainText));
        assertEquals(1, auditRows(cipherText));
    }

    @Test
    void decryptRefusesOthersAndBadInput() throws Exception {
        String cipherText = encrypt("secret " + UUID.randomUUID());
        // Both a non-admin user and a missing user must be refused on each endpoint.
        for (String userId : new String[]{"2", null}) {
            post("/sensitive/decrypt", userId, "{\"cipherText\": \"" + cipherText + "\"}")
                    .andExpect(jsonPath("$.code").value(403)).andExpect(jsonPath("$.data").isEmpty());
            post("/sensitive/query", userId, "{\"cipherText\": \"" + cipherText + "\", \"field\": \"f_phone\"}")
                    .andExpect(jsonPath("$.code").value(403)).andExpect(jsonPath("$.data").isEmpty());
        }
        // Empty cipher text is rejected with its own message, and the invalid Base64 string !!
        // fails in decryption with its reason appended.
        post("/sensitive/decrypt", "1", "{\"cipherText\": \"\"}").andExpect(jsonPath("$.msg").value("密文数据不能为空"));
        post("/sensitive/decrypt", "1", "{\"cipherText\": \"!!\"}").andExpect(jsonPath("$.msg", startsWith("解密失败: ")));
    }

    @Test
    void queryDecryptsTheFieldAndIsAudited() throws Exception {
        String cipherText = encrypt("13800001111 " + UUID.randomUUID());
        // The query answer keeps the cipher text under the field's name and adds the plain text as
        // decrypted.
        post("/sensitive/query", "1", "{\"cipherText\": \"" + cipherText + "\", \"tableName\": \"t_user\", \"field\": \"f_phone\"}")
                .andExpect(jsonPath("$.data.f_phone").value(cipherText))
                .andExpect(jsonPath("$.data.decrypted", startsWith("13800001111 ")));
        // The audit row records the table, the field and the operator id that the query named.
        Map<String, Object> audit = jdbcTemplate.queryForMap("select * from t_audit_log where f_cipher_data = ?", cipherText);
        assertEquals("t_user", audit.get("f_operate_table"));
        assertEquals("f_phone", audit.get("f_operate_fields"));
        assertEquals("1", audit.get("f_operator_id"));
    }
}
