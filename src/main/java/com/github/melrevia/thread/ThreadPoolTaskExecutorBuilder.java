package com.github.melrevia.thread;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Builds an initialized {@link ThreadPoolTaskExecutor}; unset values keep the executor's defaults.
 */
public class ThreadPoolTaskExecutorBuilder {

    /**
     * Every setter and build() act on this one instance, so a builder yields a single executor,
     * not a fresh one per build().
     */
    private final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

    public ThreadPoolTaskExecutorBuilder threadNamePrefix(String threadNamePrefix) {
        executor.setThreadNamePrefix(threadNamePrefix);
        return this;
    }

    public ThreadPoolTaskExecutorBuilder corePoolSize(int corePoolSize) {
        executor.setCorePoolSize(corePoolSize);
        return this;
    }

    /**
     * The executor, already initialized, since callers use it outside the Spring lifecycle.
     */
    public ThreadPoolTaskExecutor build() {
        executor.initialize();
        return executor;
    }
}
