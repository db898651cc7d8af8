/*
 * Checks whether text is a real calendar date or date-time in two fixed layouts, trying the
 * date-time layout first.
 */
package com.af.v4.system.common.plugins.date;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;

public class DateTools {

    /**
     * uuuu with STRICT resolution rejects impossible values such as February 30 instead of
     * adjusting them.
     */
    private static final List<DateTimeFormatter> FORMATTERS = List.of(
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT));

    /**
     * 是否为合法的日期（yyyy-MM-dd）或日期时间（yyyy-MM-dd HH:mm:ss）
     */
    public static boolean isValidDateTime(String value) {
        if (value == null) {
            return false;
        }
        for (DateTimeFormatter formatter : FORMATTERS) {
            try {
                // The whole text must fit one layout, so trailing text makes both attempts fail.
                formatter.parse(value);
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }
        return false;
    }
}
