/*
 * Keeps the current user per thread in a ThreadLocal whose Optional starts out empty; isInit is a
 * separate static flag that init sets once.
 */
package com.briroria.quicker.service;

import com.briroria.quicker.domain.security.UserInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话信息处理器
 */
public class SessionHandler {

    private static final Logger logger = LoggerFactory.getLogger(SessionHandler.class);

    private static boolean isInit;

    private static final ThreadLocal<Optional<UserInfo>> session = ThreadLocal.withInitial(Optional::empty);

    public static boolean isInit() {
        return isInit;
    }

    public static void init() {
        if (!isInit) {
            isInit = true;
        }
    }

    public static Optional<UserInfo> getSession() {
        return session.get();
    }

    public static void setSession(Optional<UserInfo> context) {
        // A null or empty argument is ignored and keeps any earlier user; only clear drops it.
        if (context != null && context.isPresent()) {
            logger.info("setSession, user.id: {}", context.get().getId());
            session.set(context);
        }
    }

    public static void clear() {
        session.remove();
    }

}
