/*
 * Tests RedisMessageTemplate's delayed-message storage directly, with no listener involved.
 * Publishing writes the body under a key built from the configured format and starts the ack count
 * at zero. It also adds the id to a sorted set named after the topic, scored by due time. The test
 * then acknowledges and removes the message, and checks that a null delay is refused with a fixed
 * message.
 */
package com.github.melrevia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.connection.MessageConfig;
import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = DelayMessageTemplateTest.Application.class)
class DelayMessageTemplateTest {

    private static final String TOPIC = "delay-template-test";

    @Autowired
    RedisMessageTemplate redisMessageTemplate;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Test
    void publishReadAcknowledgeAndRemove() {
        // With a 60 s delay and no listener in this context, the message stays in place for the
        // checks.
        DelayMessage message = new DelayMessage(TOPIC, "payload", Duration.ofSeconds(60));
        // Taken before publishing; with now = 1 000 000 the score must lie between 1 059 000 and 1
        // 065 000.
        long now = System.currentTimeMillis();
        assertThat(redisMessageTemplate.publishMessage(message)).isTrue();

        String id = message.getMessageId();
        assertThat(redisMessageTemplate.getMessageBody(id)).isEqualTo("payload");
        // The body key follows the TEST:BODY:%s format set below, not the MSG:BODY: prefix.
        assertThat(stringRedisTemplate.hasKey("TEST:BODY:" + id)).isTrue();
        assertThat(stringRedisTemplate.hasKey("MSG:BODY:" + id)).isFalse();
        assertThat(redisMessageTemplate.getMessageAck(id)).isZero();
        Double score = redisMessageTemplate.getRedisTemplate().opsForZSet().score(TOPIC, id);
        assertThat(score).isBetween(now + 59_000d, now + 65_000d);

        assertThat(redisMessageTemplate.acknowledge(message)).isTrue();
        assertThat(redisMessageTemplate.getMessageAck(id)).isEqualTo(1);

        assertThat(redisMessageTemplate.removeMessage(TOPIC, id)).isTrue();
        // A second removal finds nothing and returns false.
        assertThat(redisMessageTemplate.removeMessage(TOPIC, id)).isFalse();
    }

    @Test
    void delayMessageWithoutDurationIsRefused() {
        DelayMessage message = new DelayMessage(TOPIC, "payload", null);
        assertThatThrownBy(() -> redisMessageTemplate.publishMessage(message))
                .hasMessage("Message delay time must not be null");
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        MessageConfig messageConfig() {
            MessageConfig messageConfig = new MessageConfig();
            // The %s is replaced by the message id, as the key checks above show.
            messageConfig.setMessageBodyFormat("TEST:BODY:%s");
            return messageConfig;
        }
    }
}
