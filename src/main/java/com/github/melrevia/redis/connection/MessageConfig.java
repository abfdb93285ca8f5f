/*
 * Holds the settings injected into both the message template and the delay container: retry delay,
 * body cache lifetime, fetch size, and the String.format patterns that turn a message ID into
 * Redis keys for the body and ack entries. Every field starts from its default and can be changed
 * through its setter.
 */
package com.github.melrevia.redis.connection;

import java.time.Duration;

/**
 * 消息配置
 */
public class MessageConfig {

    /**
     * 消息体缓存时间 24 * 60 * 60 = 86400 (秒)
     */
    private static final long DEFAULT_MESSAGE_BODY_CACHE_SECONDS = Duration.ofHours(24).getSeconds();

    /**
     * 消息重试延迟时间 60 (秒)
     */
    private static final long DEFAULT_MESSAGE_RETRY_DELAY_SECONDS = Duration.ofMinutes(1).getSeconds();

    /**
     * 消息拉取大小
     */
    private static final int DEFAULT_FETCH_SIZE = 10;

    /**
     * 消息体缓存key
     */
    private static final String DEFAULT_MESSAGE_BODY_CACHE_KEY_FORMAT = "MSG:BODY:%s";

    /**
     * 消息ack key
     */
    private static final String DEFAULT_MESSAGE_ACK_CACHE_KEY_FORMAT = "MSG:ACK:%s";

    /**
     * 消息重试延迟时间大小
     */
    private long retryDelaySeconds = DEFAULT_MESSAGE_RETRY_DELAY_SECONDS;

    /**
     * 消息体缓存时间
     */
    private long messageBodyCacheSeconds = DEFAULT_MESSAGE_BODY_CACHE_SECONDS;

    /**
     * 消息拉取大小
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;

    /**
     * 消息体缓存key格式化
     */
    private String messageBodyFormat = DEFAULT_MESSAGE_BODY_CACHE_KEY_FORMAT;

    /**
     * 消息ack缓存key格式化
     */
    private String messageAckFormat = DEFAULT_MESSAGE_ACK_CACHE_KEY_FORMAT;

    public long getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    /**
     * No range check is made, so zero or negative values pass through unchanged, as with the other
     * numeric setters.
     */
    public void setRetryDelaySeconds(long retryDelaySeconds) {
        this.retryDelaySeconds = retryDelaySeconds;
    }

    public long getMessageBodyCacheSeconds() {
        return messageBodyCacheSeconds;
    }

    public void setMessageBodyCacheSeconds(long messageBodyCacheSeconds) {
        this.messageBodyCacheSeconds = messageBodyCacheSeconds;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public String getMessageBodyFormat() {
        return messageBodyFormat;
    }

    /**
     * The pattern should contain one %s. String.format ignores surplus arguments, so a pattern
     * without it gives every message the same key.
     */
    public void setMessageBodyFormat(String messageBodyFormat) {
        this.messageBodyFormat = messageBodyFormat;
    }

    public String getMessageAckFormat() {
        return messageAckFormat;
    }

    public void setMessageAckFormat(String messageAckFormat) {
        this.messageAckFormat = messageAckFormat;
    }

    /**
     * Example: with the default pattern, ID abc123 gives MSG:BODY:abc123.
     */
    public String getMessageBodyCacheKey(String messageId) {
        return String.format(messageBodyFormat, messageId);
    }

    /**
     * Example: with the default pattern, ID abc123 gives MSG:ACK:abc123.
     */
    public String getMessageAckCacheKey(String messageId) {
        return String.format(messageAckFormat, messageId);
    }
}
