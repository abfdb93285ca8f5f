/*
 * Base for delay-message listeners: it holds the RedisMessageTemplate for subclasses and turns the
 * raw pattern bytes into a String before handing the message to handleMessage. Subclasses declare
 * their topics through TopicMatcher and implement handleMessage.
 */
package com.github.melrevia.redis.listener;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * 延时消息监听器抽象类实现
 */
public abstract class AbstractDelayMessageListener implements DelayMessageListener, TopicMatcher {

    /**
     * redis消息操作模板
     */
    private RedisMessageTemplate redisMessageTemplate;

    public AbstractDelayMessageListener(RedisMessageTemplate redisMessageTemplate) {
        this.redisMessageTemplate = redisMessageTemplate;
    }

    /**
     * 获取消息操作对象 RedisMessageTemplate
     *
     * @return redis消息操作模板
     */
    public RedisMessageTemplate getMessageTemplate() {
        return redisMessageTemplate;
    }

    @Override
    public void onMessage(DelayMessage message, byte[] pattern) {
        // The pattern is decoded as UTF-8, and the message itself is passed on unchanged.
        handleMessage(message, StringUtils.toEncodedString(pattern, StandardCharsets.UTF_8));
    }

    /**
     * 处理订阅消息
     *
     * @param message 延时消息
     * @param pattern 主题模式 {@link #matchTopics()}
     */
    public abstract void handleMessage(DelayMessage message, String pattern);
}
