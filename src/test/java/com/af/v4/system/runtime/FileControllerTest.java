/*
 * Integration tests for /resource. A text file is uploaded as multipart with operator and form
 * fields, looked up by real name, by file name and by id, then deleted and checked gone from both
 * disk and lookups; an unsupported upload mode must fail with its reason.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class FileControllerTest {

    @Autowired
    private MockMvc mockMvc;

    /**
     * param() answers the general request builder type, hence the cast back.
     */
    private MockMultipartHttpServletRequestBuilder upload(String fileName) {
        return (MockMultipartHttpServletRequestBuilder) multipart("/resource/upload")
                .file(new MockMultipartFile("avatar", fileName, "text/plain", "hello".getBytes()))
                .param("f_operator", "tester").param("formType", "form").param("useType", "use");
    }

    @Test
    void uploadLookUpAndDelete() throws Exception {
        // A random name keeps the byFileName lookup from matching files left by earlier runs.
        String fileName = UUID.randomUUID() + ".txt";
        String answer = mockMvc.perform(upload(fileName))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.success").value(true))
                .andReturn().getResponse().getContentAsString();
        int id = JsonPath.read(answer, "$.data.data.id");
        String realName = JsonPath.read(answer, "$.data.data.f_real_name");
        // In this setup f_downloadpath is a local file path, so the stored file can be checked on
        // disk.
        Path stored = Path.of((String) JsonPath.read(answer, "$.data.data.f_downloadpath"));
        assertTrue(Files.exists(stored));

        // All three lookups must find the same record with the uploaded operator.
        for (String path : new String[]{"/resource/byRealName/" + realName, "/resource/byFileName/" + fileName, "/resource/byId/" + id}) {
            mockMvc.perform(get(path)).andExpect(jsonPath("$.data.id").value(id)).andExpect(jsonPath("$.data.f_operator").value("tester"));
        }

        mockMvc.perform(delete("/resource/delete").param("id", String.valueOf(id))).andExpect(jsonPath("$.data.success").value(true));
        // Deleting removes the stored file as well as the record.
        assertTrue(Files.notExists(stored));
        mockMvc.perform(get("/resource/byId/" + id)).andExpect(jsonPath("$.data").isEmpty());
        // A second delete of the same id reports failure with code 500.
        mockMvc.perform(delete("/resource/delete").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.data.success").value(false));
    }

    @Test
    void uploadWithUnknownModeFailsWithItsReason() throws Exception {
        // The extra resUploadMode param picks the upload mode; ftp is expected to be unsupported,
        // and the message names it.
        String answer = mockMvc.perform(upload("a.txt").param("resUploadMode", "ftp"))
                .andExpect(jsonPath("$.data.success").value(false))
                .andReturn().getResponse().getContentAsString();
        assertEquals("不支持的上传模式：ftp", JsonPath.read(answer, "$.msg"));
    }
}
