/*
 * Models a delayed pub/sub message: channel and body are held as bytes in the Spring Data Redis
 * DefaultMessage base, with a delay and a message ID alongside. The constructor converts the
 * strings with ObjectUtils.toBytes and draws a new ID. The string getters decode the bytes as
 * UTF-8, and toString renders the fields as JSON-style text.
 */
package com.github.melrevia.redis.connection;

import com.github.melrevia.util.ObjectUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.data.redis.connection.DefaultMessage;

/**
 * 延迟消息
 */
public class DelayMessage extends DefaultMessage {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7166918299752435302L;

    /**
     * 延迟时间
     */
    private Duration duration;

    /**
     * 消息ID
     */
    private String messageId;

    /**
     * Every instance gets a fresh random ID here, and setMessageId can replace it later.
     */
    public DelayMessage(String channel, String body, Duration duration) {
        super(ObjectUtils.toBytes(channel), ObjectUtils.toBytes(body));
        this.duration = duration;
        this.messageId = generateMessageId();
    }

    public String getChannelString() {
        return StringUtils.toEncodedString(super.getChannel(), StandardCharsets.UTF_8);
    }

    public String getBodyString() {
        return StringUtils.toEncodedString(super.getBody(), StandardCharsets.UTF_8);
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * A 36-character UUID string minus its four hyphens leaves 32 lowercase hex characters.
     */
    private String generateMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String toString() {
        // The channel appears under the key topic. The duration prints in ISO-8601 form, for
        // example 30 seconds as PT30S, and a null duration prints as null.
        ToStringBuilder stringBuilder = new ToStringBuilder(this, ToStringStyle.JSON_STYLE);
        stringBuilder.append("topic", getChannelString());
        stringBuilder.append("messageId", getMessageId());
        stringBuilder.append("body", getBodyString());
        stringBuilder.append("duration", getDuration());
        return stringBuilder.toString();
    }
}
