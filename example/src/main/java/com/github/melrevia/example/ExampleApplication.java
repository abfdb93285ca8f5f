/*
 * Spring Boot demo of the two message paths offered by RedisMessageTemplate: a pattern
 * subscription and delayed delivery. Two listener beans register their topics through matchTopics:
 * one registers a pattern and the other an exact channel. A CommandLineRunner sends every program
 * argument down both paths once the context has started. The delayed listener acknowledges each
 * message before logging it, while the subscription listener only logs.
 */
package com.github.melrevia.example;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.listener.AbstractDelayMessageListener;
import com.github.melrevia.redis.listener.AbstractMessageListener;
import com.github.melrevia.redis.message.RedisMessageTemplate;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.Topic;

/**
 * Publishes each program argument as a subscription message and as a delayed message, and logs both as they arrive.
 * It keeps running until stopped; the first delayed fetch comes 30 s after start.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * The greetings topic matches the example.* pattern of the subscription listener; the delay
     * topic uses a hyphen, so its name falls outside that pattern.
     */
    private static final String SUBSCRIPTION_TOPIC = "example.greetings";
    private static final String DELAY_TOPIC = "example-delayed";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    AbstractMessageListener subscriptionListener(RedisMessageTemplate redisMessageTemplate) {
        return new AbstractMessageListener(redisMessageTemplate) {
            @Override
            public void handleMessage(String messageBody, String pattern) {
                // The pattern argument is the pattern that matched, here example.*, not the
                // channel the message was sent on.
                logger.info("Subscription message received [{}] on pattern [{}]", messageBody, pattern);
            }

            @Override
            public List<Topic> matchTopics() {
                return Collections.singletonList(new PatternTopic("example.*"));
            }
        };
    }

    @Bean
    AbstractDelayMessageListener delayListener(RedisMessageTemplate redisMessageTemplate) {
        return new AbstractDelayMessageListener(redisMessageTemplate) {
            @Override
            public void handleMessage(DelayMessage message, String pattern) {
                // Acknowledging marks the message as handled; without it the message is delivered
                // again after the retry delay, as the listener tests show. The result is only
                // logged.
                boolean acknowledged = getMessageTemplate().acknowledge(message);
                logger.info("Delay message received id [{}] body [{}] topic [{}] acknowledged [{}]",
                        message.getMessageId(), message.getBodyString(), message.getChannelString(), acknowledged);
            }

            @Override
            public List<Topic> matchTopics() {
                return Collections.singletonList(new ChannelTopic(DELAY_TOPIC));
            }
        };
    }

    @Bean
    CommandLineRunner publisher(RedisMessageTemplate redisMessageTemplate) {
        // Runs once after startup with the program arguments; with no arguments, nothing is
        // published.
        return args -> {
            for (String arg : args) {
                logger.info("Published subscription message [{}] result [{}]", arg,
                        redisMessageTemplate.publishMessage(SUBSCRIPTION_TOPIC, arg));
                logger.info("Published delay message [{}] result [{}]", arg,
                        redisMessageTemplate.publishMessage(new DelayMessage(DELAY_TOPIC, arg, Duration.ofSeconds(5))));
            }
        };
    }
}
