/*
 * Tests pub/sub delivery with two listener beans: one listens on the pattern subscription-test.*
 * and the other on the exact channel subscription-test-other. Each records what it receives as
 * body|pattern in its own static queue. The test publishes to subscription-test.orders and expects
 * the pattern listener to receive the message with its pattern, while the channel listener
 * receives nothing.
 */
package com.github.melrevia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.melrevia.redis.listener.AbstractMessageListener;
import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.Topic;

@SpringBootTest(classes = SubscriptionMessageTest.Application.class)
class SubscriptionMessageTest {

    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> OTHER_RECEIVED = new LinkedBlockingQueue<>();

    @Autowired
    RedisMessageTemplate redisMessageTemplate;

    @Test
    void listenerOnMatchingPatternReceivesBodyAndPattern() throws InterruptedException {
        // the container subscribes asynchronously, so publish until the first message arrives
        String received = null;
        // Up to 50 rounds of 200 ms, about 10 s, before giving up with received still null.
        for (int i = 0; i < 50 && received == null; i++) {
            // Repeated publishing may queue extra copies; only the first is checked.
            assertThat(redisMessageTemplate.publishMessage("subscription-test.orders", "hello")).isTrue();
            received = RECEIVED.poll(200, TimeUnit.MILLISECONDS);
        }
        // The second part is the matching pattern, not the channel subscription-test.orders.
        assertThat(received).isEqualTo("hello|subscription-test.*");
        // The channel listener's exact name differs from the published channel, so nothing reaches
        // it within 500 ms.
        assertThat(OTHER_RECEIVED.poll(500, TimeUnit.MILLISECONDS)).isNull();
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        AbstractMessageListener patternListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, new PatternTopic("subscription-test.*"), RECEIVED);
        }

        @Bean
        AbstractMessageListener otherListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, new ChannelTopic("subscription-test-other"), OTHER_RECEIVED);
        }

        private static AbstractMessageListener listener(RedisMessageTemplate template, Topic topic,
                                                        BlockingQueue<String> received) {
            return new AbstractMessageListener(template) {
                @Override
                public void handleMessage(String messageBody, String pattern) {
                    // Body and pattern are joined with | so that one string comparison checks
                    // both.
                    received.add(messageBody + "|" + pattern);
                }

                @Override
                public List<Topic> matchTopics() {
                    return Collections.singletonList(topic);
                }
            };
        }
    }
}
