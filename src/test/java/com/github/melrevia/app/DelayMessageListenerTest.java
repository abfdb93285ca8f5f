/*
 * Integration tests of delayed-message delivery through the container and RedisMessageTemplate,
 * using the auto-configured Redis connection. Each test publishes to its own topic, and a listener
 * bean bound to that topic pushes every message it receives into a static queue that the test
 * polls with a timeout. The retry delay is set to 2 s through the MessageConfig bean, and the
 * shorter waits are multiples of it. The tests check five things: acknowledgment removes the
 * stored message, a missing acknowledgment causes redelivery, an id without a body is dropped, a
 * stopped container delivers nothing, and an unreadable body does not block later messages.
 */
package com.github.melrevia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.connection.MessageConfig;
import com.github.melrevia.redis.listener.AbstractDelayMessageListener;
import com.github.melrevia.redis.listener.RedisDelayMessageListenerContainer;
import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.Topic;

/**
 * The container polls 30 s after start, so the first of these tests waits that long, and the stop test again.
 */
@SpringBootTest(classes = DelayMessageListenerTest.Application.class)
class DelayMessageListenerTest {

    // a topic of each run's own, so ids left unacknowledged by an earlier run are not delivered here
    private static final String RUN = UUID.randomUUID().toString();
    /**
     * Each topic has exactly one listener bean, so a queue only receives messages from its own
     * test.
     */
    private static final String ACK_TOPIC = "delay-listener-test-ack-" + RUN;
    private static final String NO_ACK_TOPIC = "delay-listener-test-no-ack-" + RUN;
    private static final String EXPIRED_TOPIC = "delay-listener-test-expired-" + RUN;
    private static final String STOP_TOPIC = "delay-listener-test-stop-" + RUN;
    private static final String UNREADABLE_TOPIC = "delay-listener-test-unreadable-" + RUN;
    /**
     * Fed into the MessageConfig bean below; the retry waits in the tests are multiples of it.
     */
    private static final long RETRY_DELAY_SECONDS = 2;
    /**
     * Long enough to cover the container's first fetch plus a margin.
     */
    private static final long FIRST_FETCH_TIMEOUT_MILLIS = 60_000;

    /**
     * Static so that the listener beans, built by the nested configuration, and the test methods
     * share the same queues.
     */
    static final BlockingQueue<DelayMessage> ACK_RECEIVED = new LinkedBlockingQueue<>();
    static final BlockingQueue<DelayMessage> NO_ACK_RECEIVED = new LinkedBlockingQueue<>();
    static final BlockingQueue<DelayMessage> EXPIRED_RECEIVED = new LinkedBlockingQueue<>();
    static final BlockingQueue<DelayMessage> STOP_RECEIVED = new LinkedBlockingQueue<>();
    static final BlockingQueue<DelayMessage> UNREADABLE_RECEIVED = new LinkedBlockingQueue<>();

    @Autowired
    RedisMessageTemplate redisMessageTemplate;

    @Autowired
    MessageConfig messageConfig;

    @Autowired
    RedisDelayMessageListenerContainer container;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Test
    void acknowledgedMessageIsDeliveredOnceThenRemoved() throws InterruptedException {
        DelayMessage sent = publish(ACK_TOPIC);

        // Blocks until the listener hands the message over or the timeout ends, returning null on
        // timeout.
        DelayMessage received = ACK_RECEIVED.poll(FIRST_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertThat(received).isNotNull();
        assertThat(received.getMessageId()).isEqualTo(sent.getMessageId());
        assertThat(received.getBodyString()).isEqualTo("payload");
        assertThat(received.getChannelString()).isEqualTo(ACK_TOPIC);

        String id = sent.getMessageId();
        RedisTemplate<String, Object> redisTemplate = redisMessageTemplate.getRedisTemplate();
        // After acknowledgment the sorted-set entry, the body key and the ack key must all
        // disappear; the limit is 5 × 2 s = 10 000 ms.
        awaitTrue(() -> redisTemplate.opsForZSet().score(ACK_TOPIC, id) == null
                && !redisTemplate.hasKey(messageConfig.getMessageBodyCacheKey(id))
                && !redisTemplate.hasKey(messageConfig.getMessageAckCacheKey(id)), 5 * RETRY_DELAY_SECONDS * 1000);
        // Nothing else arrived during that wait, so the acknowledged message was delivered only
        // once.
        assertThat(ACK_RECEIVED).isEmpty();
    }

    @Test
    void unacknowledgedMessageIsDeliveredAgainAfterRetryDelay() throws InterruptedException {
        DelayMessage sent = publish(NO_ACK_TOPIC);

        DelayMessage first = NO_ACK_RECEIVED.poll(FIRST_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // The gap is measured from the first arrival, not from publishing.
        long firstAt = System.currentTimeMillis();
        // Waits up to 3 × 2 s = 6 s, which is enough for one retry.
        DelayMessage second = NO_ACK_RECEIVED.poll(3 * RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
        long gap = System.currentTimeMillis() - firstAt;

        assertThat(first).isNotNull();
        assertThat(second).isNotNull();
        assertThat(second.getMessageId()).isEqualTo(first.getMessageId()).isEqualTo(sent.getMessageId());
        // Requires more than 1000 ms, half the retry delay, so an immediate repeat fails while
        // fetch timing can still vary.
        assertThat(gap).isGreaterThan(TimeUnit.SECONDS.toMillis(RETRY_DELAY_SECONDS) / 2);
    }

    @Test
    void messageWithExpiredBodyIsRemovedWithoutDelivery() throws InterruptedException {
        DelayMessage sent = publish(EXPIRED_TOPIC);
        RedisTemplate<String, Object> redisTemplate = redisMessageTemplate.getRedisTemplate();
        // Deleting the body key leaves the id in the sorted set with no body, as if the body had
        // expired.
        redisTemplate.delete(messageConfig.getMessageBodyCacheKey(sent.getMessageId()));

        // Passes once the id is gone from the sorted set.
        awaitTrue(() -> redisTemplate.opsForZSet().score(EXPIRED_TOPIC, sent.getMessageId()) == null,
                FIRST_FETCH_TIMEOUT_MILLIS);
        // The listener was never called for the bodiless id.
        assertThat(EXPIRED_RECEIVED).isEmpty();
    }

    @Test
    void stoppedContainerDeliversNothingUntilStartedAgain() throws InterruptedException {
        publish(STOP_TOPIC);
        // The first delivery proves the container is running before it is stopped.
        assertThat(STOP_RECEIVED.poll(FIRST_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)).isNotNull();

        container.stop();
        DelayMessage sent = publish(STOP_TOPIC);
        // Nothing may arrive for 6 s, three retry delays, while the container is stopped.
        assertThat(STOP_RECEIVED.poll(3 * RETRY_DELAY_SECONDS, TimeUnit.SECONDS)).isNull();

        container.start();
        DelayMessage received = STOP_RECEIVED.poll(FIRST_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertThat(received).isNotNull();
        // The message published while the container was stopped stays stored and is delivered
        // after the restart.
        assertThat(received.getMessageId()).isEqualTo(sent.getMessageId());
    }

    @Test
    void unreadableBodyDoesNotStopDeliveryOnItsTopic() throws InterruptedException {
        // a body that is not JSON, due before the good message, so it comes first in the same fetch
        String unreadableId = "unreadable-" + RUN;
        // Written through StringRedisTemplate so the raw text is stored as it is; the key expires
        // after a minute.
        stringRedisTemplate.opsForValue().set(messageConfig.getMessageBodyCacheKey(unreadableId), "not json",
                Duration.ofMinutes(1));
        // A score of 0 is lower than any due time given in epoch milliseconds.
        redisMessageTemplate.getRedisTemplate().opsForZSet().add(UNREADABLE_TOPIC, unreadableId, 0);
        DelayMessage sent = publish(UNREADABLE_TOPIC);

        DelayMessage received = UNREADABLE_RECEIVED.poll(FIRST_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertThat(received).isNotNull();
        // The good message still arrives, so the failed read of the first entry did not stop the
        // fetch.
        assertThat(received.getMessageId()).isEqualTo(sent.getMessageId());
    }

    private DelayMessage publish(String topic) {
        // A 1 s delay makes the message due well before the first fetch.
        DelayMessage message = new DelayMessage(topic, "payload", Duration.ofSeconds(1));
        assertThat(redisMessageTemplate.publishMessage(message)).isTrue();
        return message;
    }

    /**
     * Checks the condition before each 200 ms sleep, so a condition that is already true returns
     * at once; once the deadline passes with the condition still false, the assertion fails the
     * test.
     */
    private static void awaitTrue(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition met in time").isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        MessageConfig messageConfig() {
            MessageConfig messageConfig = new MessageConfig();
            // Only the retry delay is changed; the other settings keep MessageConfig's defaults.
            messageConfig.setRetryDelaySeconds(RETRY_DELAY_SECONDS);
            return messageConfig;
        }

        @Bean
        AbstractDelayMessageListener ackListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, ACK_TOPIC, ACK_RECEIVED, true);
        }

        @Bean
        AbstractDelayMessageListener noAckListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, NO_ACK_TOPIC, NO_ACK_RECEIVED, false);
        }

        @Bean
        AbstractDelayMessageListener expiredListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, EXPIRED_TOPIC, EXPIRED_RECEIVED, false);
        }

        @Bean
        AbstractDelayMessageListener stopListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, STOP_TOPIC, STOP_RECEIVED, true);
        }

        @Bean
        AbstractDelayMessageListener unreadableListener(RedisMessageTemplate redisMessageTemplate) {
            return listener(redisMessageTemplate, UNREADABLE_TOPIC, UNREADABLE_RECEIVED, true);
        }

        private static AbstractDelayMessageListener listener(RedisMessageTemplate template, String topic,
                                                             BlockingQueue<DelayMessage> received, boolean acknowledge) {
            return new AbstractDelayMessageListener(template) {
                @Override
                public void handleMessage(DelayMessage message, String pattern) {
                    // Queued before acknowledging, so the test sees the message even when
                    // acknowledgment is off or fails.
                    received.add(message);
                    if (acknowledge) {
                        getMessageTemplate().acknowledge(message);
                    }
                }

                @Override
                public List<Topic> matchTopics() {
                    // ChannelTopic matches the exact topic name only.
                    return Collections.singletonList(new ChannelTopic(topic));
                }
            };
        }
    }
}
