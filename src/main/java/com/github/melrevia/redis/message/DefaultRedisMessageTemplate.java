/*
 * Stores delayed messages in Redis through a Spring RedisTemplate, and also publishes plain
 * pub/sub messages. A delayed message becomes two expiring value keys, a body and an ack counter
 * that starts at 0. Its id is then added to a sorted set named by the channel and scored by its
 * due time in epoch millis. Acknowledging increments the counter, and removal deletes the set
 * member and both keys, with every key name taken from MessageConfig.
 */
package com.github.melrevia.redis.message;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.connection.MessageConfig;
import com.github.melrevia.util.PrimitiveUtils;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundZSetOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;

/**
 * RedisTemplate基本使用封装
 *
 */
public class DefaultRedisMessageTemplate implements RedisMessageTemplate {

    private static final Logger logger = LoggerFactory.getLogger(DefaultRedisMessageTemplate.class);

    private RedisTemplate redisTemplate;
    private MessageConfig messageConfig;

    public DefaultRedisMessageTemplate(RedisTemplate redisTemplate, MessageConfig messageConfig) {
        this.redisTemplate = redisTemplate;
        this.messageConfig = messageConfig;
    }

    @Override
    public boolean publishMessage(DelayMessage delayMessage) {
        // Both the due-time score and the key expiry are derived from the duration, so a null
        // duration throws before anything is written.
        Preconditions.checkNotNull(delayMessage.getDuration(), "Message delay time must not be null");

        try {
            // The id is added to the sorted set only after hasKey confirms the body key exists;
            // otherwise false is returned and nothing is enqueued.
            if (!putMessageBody(delayMessage)) {
                return false;
            }
            return putMessageId(delayMessage);
        } catch (Exception e) {
            logger.error("DelayMessage [{}] join queue failed", delayMessage, e);
        }
        return false;
    }

    private Boolean putMessageId(DelayMessage delayMessage) {
        // The score is the absolute due time: a 30 s delay published at 1,000,000 ms gives
        // 1,030,000.
        long score = delayMessage.getDuration().plusMillis(System.currentTimeMillis()).toMillis();
        BoundZSetOperations<String, String> zSetOperations = redisTemplate.boundZSetOps(delayMessage.getChannelString());
        // With an id already in the set, ZADD just updates its score and add returns false.
        Boolean result = zSetOperations.add(delayMessage.getMessageId(), score);
        logger.info("DelayMessage join queue on topic [{}] with id [{}] result [{}] delay time [{}] ",
                delayMessage.getChannelString(), delayMessage.getMessageId(), result, new Timestamp(score));
        return result;
    }

    private Boolean putMessageBody(DelayMessage delayMessage) {
        String bodyKey = messageConfig.getMessageBodyCacheKey(delayMessage.getMessageId());
        // The keys outlive the delay by the configured extra seconds, so a 30 s delay with 60
        // extra seconds expires after 90 s.
        Duration cacheSeconds = delayMessage.getDuration().plusSeconds(messageConfig.getMessageBodyCacheSeconds());
        redisTemplate.opsForValue()
                .set(bodyKey, delayMessage.getBodyString(), cacheSeconds);

        String ackKey = messageConfig.getMessageAckCacheKey(delayMessage.getMessageId());
        // The ack counter shares the body's expiry, and acknowledge increments it.
        redisTemplate.opsForValue().set(ackKey, 0, cacheSeconds);

        logger.info("Cache DelayMessage [{}] expired seconds [{}]", delayMessage, cacheSeconds);
        // The result reflects only the body key, not the ack key.
        return Boolean.TRUE.equals(redisTemplate.hasKey(bodyKey));
    }

    @Override
    public boolean publishMessage(String topic, String message) {
        try {
            // Exceptions from the pub/sub send are caught and returned as false.
            redisTemplate.convertAndSend(topic, message);
            logger.info("Publish subscription message on topic [{}] body [{}]", topic, message);
            return true;
        } catch (Exception e) {
            logger.error("Publish subscription message failed on topic [{}] body [{}] ", topic, message, e);
        }
        return false;
    }

    @Override
    public boolean removeMessage(String topic, String messageId) {
        // Both removals run before the results are combined, so the keys are deleted even when the
        // id was no longer in the set.
        boolean idRemoved = removeMessageId(topic, messageId);
        boolean bodyAndAckRemoved = removeMessageBodyAndAck(messageId);
        return idRemoved && bodyAndAckRemoved;
    }

    private Boolean removeMessageBodyAndAck(String messageId) {
        String bodyKey = messageConfig.getMessageBodyCacheKey(messageId);
        boolean bodyRemoved = Boolean.TRUE.equals(redisTemplate.delete(bodyKey));
        if (logger.isDebugEnabled()) {
            logger.debug("Remove message body [{}] with id [{}] result [{}]", bodyKey, messageId, bodyRemoved);
        }

        String ackKey = messageConfig.getMessageAckCacheKey(messageId);
        boolean ackRemoved = Boolean.TRUE.equals(redisTemplate.delete(ackKey));
        if (logger.isDebugEnabled()) {
            logger.debug("Remove message ack [{}] with id [{}] result [{}]", ackKey, messageId, ackRemoved);
        }

        // Both deletes are always attempted, and the result is true only if both keys existed.
        return bodyRemoved && ackRemoved;
    }

    private boolean removeMessageId(String topic, String messageId) {
        ZSetOperations<String, String> zSetOperations = redisTemplate.opsForZSet();
        Long count = zSetOperations.remove(topic, messageId);

        if (logger.isDebugEnabled()) {
            logger.debug("Remove message id [{}] on topic [{}] result [{}]", messageId, topic, count);
        }

        // A null count is treated as 0, so false means no member was removed.
        return 0L != PrimitiveUtils.getValue(count, 0L);
    }

    @Override
    public String getMessageBody(String messageId) {
        String bodyKey = messageConfig.getMessageBodyCacheKey(messageId);
        ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        return valueOperations.get(bodyKey);
    }

    @Override
    public long getMessageAck(String messageId) {
        String ackKey = messageConfig.getMessageAckCacheKey(messageId);
        ValueOperations<String, Long> valueOperations = redisTemplate.opsForValue();
        Object ackValue = valueOperations.get(ackKey);
        // A missing or expired key reads as 0, and a present value is parsed from its string form.
        return Objects.nonNull(ackValue) ? Long.valueOf(ackValue.toString()) : 0L;
    }

    @Override
    public boolean acknowledge(String topic, String messageId) {
        try {
            String ackKey = messageConfig.getMessageAckCacheKey(messageId);
            ValueOperations<String, Long> valueOperations = redisTemplate.opsForValue();
            // INCR treats a missing key as 0, so a successful call returns at least 1, and a null
            // result counts as failure.
            Long count = valueOperations.increment(ackKey);
            logger.info("Do acknowledge on topic [{}] DelayMessage id [{}] result [{}]", topic, messageId, count);
            return 0L != PrimitiveUtils.getValue(count, 0L);
        } catch (Exception e) {
            logger.error("Do acknowledge failed on topic [{}] DelayMessage id [{}] ", topic, messageId, e);
        }
        return false;
    }

    @Override
    public boolean acknowledge(DelayMessage message) {
        // The channel string serves as the topic for the id-based overload.
        return acknowledge(message.getChannelString(), message.getMessageId());
    }

    @Override
    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }
}
