/*
 * Keeps the current thread's user as an Optional in a ThreadLocal, set only with a present value
 * and dropped by clear, beside a static flag that init turns from false to true.
 */
package com.briroria.quicker.web;

import com.briroria.quicker.domain.security.UserInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Handler
 */
public class SessionHandler {

    private static final Logger logger = LoggerFactory.getLogger(SessionHandler.class);

    private static boolean isInit = false;
    /**
     * Each thread starts with Optional.empty, so getSession never returns null.
     */
    private static final ThreadLocal<Optional<UserInfo>> session
            = ThreadLocal.withInitial(Optional::empty);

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

    public static void setSession(final Optional<UserInfo> userInfo) {
        // A null or empty argument is ignored and leaves any earlier user in place, so only clear
        // drops it.
        if (userInfo != null && userInfo.isPresent()) {
            logger.info("setSession, user.id: {}", userInfo.get().getId());
            session.set(userInfo);
        }
    }

    public static void clear() {
        // Removing the entry returns this thread to the empty initial value.
        session.remove();
    }

}
