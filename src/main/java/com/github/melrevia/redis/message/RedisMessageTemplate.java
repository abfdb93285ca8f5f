/*
 * Contract for publishing delayed and pub/sub messages, acknowledging them, reading a body or ack
 * count, removing messages, and reaching the underlying RedisTemplate.
 */
package com.github.melrevia.redis.message;

import com.github.melrevia.redis.connection.DelayMessage;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * RedisTemplate基本使用封装
 *
 */
public interface RedisMessageTemplate {

    boolean publishMessage(DelayMessage delayMessage);

    boolean publishMessage(String topic, String message);

    boolean acknowledge(DelayMessage message);

    boolean acknowledge(String topic, String messageId);

    String getMessageBody(String messageId);

    long getMessageAck(String messageId);

    boolean removeMessage(String topic, String messageId);

    RedisTemplate getRedisTemplate();
}
