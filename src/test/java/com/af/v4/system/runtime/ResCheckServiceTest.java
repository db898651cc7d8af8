/*
 * Starts the whole application with extra broken logic files on the classpath and checks that
 * resource checking aborts the start, logging each error and the total count.
 */
package com.af.v4.system.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.DefaultResourceLoader;

@ExtendWith(OutputCaptureExtension.class)
class ResCheckServiceTest {

    /**
     * src/test/broken-logics is one more classpath root for this start only, so its broken logics
     * stop no other test's start.
     */
    @Test
    void brokenLogicsStopTheStartWithTheirErrorsListed(CapturedOutput output) throws Exception {
        URL brokenRoot = Path.of("src/test/broken-logics").toUri().toURL();
        // The child loader adds the broken root while still finding every normal class and
        // resource through the test class loader.
        ClassLoader classLoader = new URLClassLoader(new URL[]{brokenRoot}, getClass().getClassLoader());
        SpringApplicationBuilder app = new SpringApplicationBuilder(RuntimeApplication.class)
                .resourceLoader(new DefaultResourceLoader(classLoader))
                .properties("server.port=0");
        Exception e = assertThrows(Exception.class, app::run);
        // The start throws a wrapping exception, and only its root cause carries the resource
        // check message.
        assertThat(e).rootCause().hasMessage("资源检查未通过，程序已强制中止");
        assertThat(output.getOut())
                .contains("Logic资源[brokenSyntax](logics/brokenSyntax.js)编译错误")
                .contains("Logic资源文件[missingFile]指向了一个不存在的位置：logics/missingFile.js")
                .contains("共有2项错误");
    }
}
