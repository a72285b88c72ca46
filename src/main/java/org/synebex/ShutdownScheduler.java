/*
 * Service contract that ShutdownBundle registers; calling shutdown starts the repeating expiry
 * check.
 */
package org.synebex;

/**
 * 如果已经过期，则定时提示信息并退出程序
 */
public interface ShutdownScheduler {
    void shutdown();
}
