/*
 * Base for plain pub/sub listeners: onMessage decodes the body with the template's value
 * serializer and the pattern as UTF-8 text, then calls the subclass's handleMessage. The template
 * is kept for subclasses and also supplies the serializer, so it must be non-null before the first
 * message arrives.
 */
package com.github.melrevia.redis.listener;

import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 消息监听器抽象类实现
 */
public abstract class AbstractMessageListener implements MessageListener, TopicMatcher {

    /**
     * redis消息操作模板
     */
    private RedisMessageTemplate redisMessageTemplate;

    public AbstractMessageListener(RedisMessageTemplate redisMessageTemplate) {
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
    public void onMessage(Message message, byte[] pattern) {
        String messageBody = toBodyString(message);
        handleMessage(messageBody, StringUtils.toEncodedString(pattern, StandardCharsets.UTF_8));
    }

    /**
     * Decodes with the value serializer of the template's own RedisTemplate, so publishers must
     * write bodies with that same serializer. The result is used as a String.
     */
    private String toBodyString(Message message) {
        RedisSerializer<String> valueSerializer = redisMessageTemplate.getRedisTemplate().getValueSerializer();
        return valueSerializer.deserialize(message.getBody());
    }

    /**
     * 处理订阅消息
     *
     * @param messageBody 消息体
     * @param pattern     主题模式 {@link #matchTopics()}
     */
    public abstract void handleMessage(String messageBody, String pattern);
}
