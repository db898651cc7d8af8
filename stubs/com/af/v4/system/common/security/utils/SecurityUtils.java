package com.af.v4.system.common.security.utils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * STAND-IN for sign-in and the gateway, which are not rebuilt here: the caller's user id and name
 * are read from the request headers X-User-Id and X-User-Name, as a gateway would pass them after
 * checking the token. No token is checked. The admin is user id 1.
 */
public class SecurityUtils {

    public static final String USER_ID_HEADER = "X-User-Id";
    public static final String USER_NAME_HEADER = "X-User-Name";

    private static final long ADMIN_ID = 1L;

    public static Long getUserId() {
        String userId = header(USER_ID_HEADER);
        return userId == null ? null : Long.valueOf(userId);
    }

    public static String getUsername() {
        return header(USER_NAME_HEADER);
    }

    public static boolean isAdmin(Long userId) {
        return userId != null && userId == ADMIN_ID;
    }

    private static String header(String name) {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            return request.getHeader(name);
        }
        return null;
    }
}
