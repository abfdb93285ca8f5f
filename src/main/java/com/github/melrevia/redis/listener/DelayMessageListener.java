package com.github.melrevia.redis.listener;

import com.github.melrevia.redis.connection.DelayMessage;

import org.springframework.lang.Nullable;

/**
 * Delay-message counterpart of Spring's MessageListener; the pattern may be null.
 */
public interface DelayMessageListener {

    /**
     * 监听消息回调
     *
     * @param message redis消息对象
     * @param pattern 消息匹配模式
     */
    void onMessage(DelayMessage message, @Nullable byte[] pattern);
}
