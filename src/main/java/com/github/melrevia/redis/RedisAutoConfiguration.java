/*
 * Builds the Redis beans for plain pub/sub and delayed messaging on top of a Redisson connection
 * factory. The redisTemplate bean stores string keys and Jackson JSON values. The default
 * RedisMessageTemplate wraps that template together with the MessageConfig, and the delay
 * container receives that message template. Each listener container is created only when at least
 * one listener bean of its abstract type exists, and it maps every such listener to whatever that
 * listener's matchTopics returns.
 */
package com.github.melrevia.redis;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.github.melrevia.redis.connection.MessageConfig;
import com.github.melrevia.redis.listener.AbstractDelayMessageListener;
import com.github.melrevia.redis.listener.AbstractMessageListener;
import com.github.melrevia.redis.listener.RedisDelayMessageListenerContainer;
import com.github.melrevia.redis.listener.TopicMatcher;
import com.github.melrevia.redis.message.DefaultRedisMessageTemplate;
import com.github.melrevia.redis.message.RedisMessageTemplate;
import com.github.melrevia.thread.ThreadPoolTaskExecutorBuilder;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@AutoConfigureBefore({RedissonAutoConfiguration.class})
@ComponentScan(basePackages = {"com.github.melrevia.redis"})
public class RedisAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RedisAutoConfiguration.class);

    // Created only if some AbstractMessageListener bean exists, and Spring injects all of them as
    // the list. Each listener instance becomes a map key, so it subscribes exactly to what its
    // matchTopics returns.
    @Bean
    @ConditionalOnBean(AbstractMessageListener.class)
    public RedisMessageListenerContainer subscriptionMessageListenerContainer(RedissonConnectionFactory redissonConnectionFactory, List<AbstractMessageListener> messageListeners) {
           RedisMessageListenerContainer container = new RedisMessageListenerContainer();
           container.setConnectionFactory(redissonConnectionFactory);
           container.setMessageListeners(messageListeners.stream()
                               .collect(Collectors.toMap(Function.identity(), TopicMatcher::matchTopics)));

           // Subscription callbacks run on this dedicated pool. Only the thread name prefix is set
           // here, so every other pool setting comes from the builder's defaults.
           ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutorBuilder()
                   .threadNamePrefix("RedisSubscriptionMessageListener-")
                   .build();
           container.setTaskExecutor(taskExecutor);
           logger.info("stark-redis configuration [RedisMessageListenerContainer] completed");
           return container;
    }

    // Built only when some AbstractDelayMessageListener bean exists. It gets the message template,
    // the shared MessageConfig and a map from each listener to its matchTopics result.
    @Bean
    @ConditionalOnBean(AbstractDelayMessageListener.class)
    public RedisDelayMessageListenerContainer delayMessageListenerContainer(RedisMessageTemplate redisMessageTemplate, List<AbstractDelayMessageListener> messageListeners, MessageConfig messageConfig) {
        RedisDelayMessageListenerContainer container = new RedisDelayMessageListenerContainer();
        container.setRedisMessageTemplate(redisMessageTemplate);
        container.setMessageConfig(messageConfig);
        container.setMessageListeners(messageListeners.stream()
                .collect(Collectors.toMap(Function.identity(), TopicMatcher::matchTopics)));
        logger.info("stark-redis configuration [RedisDelayMessageListenerContainer] completed");
        return container;
    }

    // Backs off when the application defines its own RedisMessageTemplate. Otherwise it wraps the
    // redisTemplate bean below with the shared MessageConfig.
    @Bean
    @ConditionalOnMissingBean
    public RedisMessageTemplate redisMessageTemplate(RedisTemplate redisTemplate, MessageConfig messageConfig) {
        return new DefaultRedisMessageTemplate(redisTemplate, messageConfig);
    }

    // Backs off to an application-defined MessageConfig. The default keeps a 60 second retry
    // delay, a 24 hour body cache, fetch size 10 and the MSG:BODY:/MSG:ACK: key formats.
    @Bean
    @ConditionalOnMissingBean
    public MessageConfig messageConfig() {
        return new MessageConfig();
    }

    // Unconditional, so this template is always defined. Plain and hash values get two separately
    // built JSON serializers with the same setup.
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedissonConnectionFactory redissonConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redissonConnectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(jackson2JsonRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer());
        // Completes setup on the fully configured template so it is usable as soon as it is
        // returned.
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    private RedisSerializer<Object> jackson2JsonRedisSerializer() {
        ObjectMapper objectMapper = new ObjectMapper();
        // ANY visibility lets Jackson read and write fields directly, private ones included,
        // without getters or setters.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        // Type names in stored values are resolved only to JDK collection and number types; strings and
        // the ack counter carry none.
        BasicPolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("java.util.").allowIfSubType("java.math.").build();
        // Non-final values get a type-id property written inside their JSON object, so they read
        // back as their original class, limited by the validator above.
        objectMapper.activateDefaultTyping(typeValidator, ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        // Stored JSON with properties the target class lacks is read anyway, skipping the extras
        // instead of failing.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return new GenericJackson2JsonRedisSerializer(objectMapper);
    }

}
