/*
 * Integration tests for the /logic endpoints that run named logic scripts. They check how JSON
 * bodies, text, headers and query params reach a script, how results are wrapped, and how errors
 * become code-500 answers. They also check that identical calls are served from cache, how a Redis
 * lock held elsewhere is handled, and that async calls answer at once while the logic still runs.
 */
package com.af.v4.system.runtime;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class LogicControllerTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RedisService redisService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private ResultActions postJson(String path, String body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void runsLogicWithJsonTextAndUrlParams() throws Exception {
        // The openapi path runs the same logic, so both paths must echo the JSON body back as
        // data.
        for (String path : new String[]{"/logic/testEcho", "/logic/openapi/testEcho"}) {
            postJson(path, "{\"a\": 1}").andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.a").value(1));
        }
        // Plain text arrives as data.str, and request headers arrive under data.header.
        mockMvc.perform(post("/logic/testEcho").contentType(MediaType.TEXT_PLAIN).content("hello").header("X-Demo", "d"))
                .andExpect(jsonPath("$.data.str").value("hello"))
                .andExpect(jsonPath("$.data.header.X-Demo").value("d"));
        // GET query params become data fields, with values kept as strings.
        mockMvc.perform(get("/logic/testEcho").param("q", "7")).andExpect(jsonPath("$.data.q").value("7"));
    }

    @Test
    void wrapsResultsByStatusCallbackAndHeader() throws Exception {
        // testFail's failure becomes code 500 with its message, testCallback's answer is sent as
        // raw text, and testHeader sets a response header while data holds 1.
        postJson("/logic/testFail", "{}").andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("bad request"));
        postJson("/logic/testCallback", "{}").andExpect(content().string("success"));
        postJson("/logic/testHeader", "{}").andExpect(header().string("X-Test", "yes")).andExpect(jsonPath("$.data").value(1));
    }

    @Test
    void errorsAnswerAsFailures() throws Exception {
        // A thrown script error and an unknown logic name both answer code 500, with a message
        // naming the cause.
        postJson("/logic/testThrow", "{}").andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg", containsString("boom")));
        postJson("/logic/noSuchLogic", "{}").andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg", containsString("noSuchLogic")));
    }

    @Test
    void secondIdenticalCallIsAnsweredFromCache() throws Exception {
        // Random run values keep earlier test runs from having cached these bodies; equal answers
        // for one body and a different answer for another body show that caching is per body.
        String body = "{\"run\": \"" + UUID.randomUUID() + "\"}";
        String first = postJson("/logic/testCached", body).andReturn().getResponse().getContentAsString();
        String second = postJson("/logic/testCached", body).andReturn().getResponse().getContentAsString();
        String other = postJson("/logic/testCached", "{\"run\": \"other-" + UUID.randomUUID() + "\"}").andReturn().getResponse().getContentAsString();
        assertEquals(first, second);
        assertEquals(false, first.equals(other));
    }

    @Test
    void lockHeldElsewhereGivesDemoteLogicOrConflict() throws Exception {
        String id = UUID.randomUUID().toString();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder thread takes the Redis locks under the logic data cache keys for both logics
        // and this id, and keeps them until release counts down.
        Thread holder = new Thread(() -> redisService.lock(CacheKey.getLogicDataCacheKey("testLocked", id), 0, 30, () -> {
            redisService.lock(CacheKey.getLogicDataCacheKey("testLockedNoDemote", id), 0, 30, () -> {
                held.countDown();
                try {
                    // Blocks the holder, which keeps both locks, until the test releases it or 30
                    // seconds pass.
                    return release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
            });
            return null;
        }));
        holder.start();
        // Waits until the locks are held, so that the requests below really meet them.
        held.await(10, TimeUnit.SECONDS);
        try {
            // While the lock is held, testLocked falls back to an answer of demoted, and
            // testLockedNoDemote answers code 409.
            postJson("/logic/testLocked", "{\"id\": \"" + id + "\"}").andExpect(jsonPath("$.data").value("demoted"));
            postJson("/logic/testLockedNoDemote", "{\"id\": \"" + id + "\"}").andExpect(jsonPath("$.code").value(409));
        } finally {
            // Releasing in finally lets the holder drop its locks and end even when an assertion
            // fails.
            release.countDown();
            holder.join();
        }
    }

    @Test
    void asyncRunAnswersAtOnceAndRunsTheLogic() throws Exception {
        for (String path : new String[]{"/logic/async/recordAuditLog", "/logic/openapi/async/recordAuditLog"}) {
            String marker = UUID.randomUUID().toString();
            postJson(path, "{\"f_operator_id\": \"" + marker + "\"}").andExpect(jsonPath("$.data").value("ok"));
            // The async logic writes its audit row later, so this polls up to 50 times, 100 ms
            // apart, for the row marked with this call's operator id.
            Integer rows = 0;
            for (int i = 0; i < 50 && rows == 0; i++) {
                Thread.sleep(100);
                rows = jdbcTemplate.queryForObject("select count(*) from t_audit_log where f_operator_id = ?", Integer.class, marker);
            }
            assertEquals(1, rows);
        }
    }
}
