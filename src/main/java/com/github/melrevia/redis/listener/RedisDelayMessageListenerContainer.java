/*
 * Polls Redis for delay-message ids on each registered topic and hands each message to every
 * listener of that topic. Listeners are registered per topic first, then afterPropertiesSet checks
 * the configuration, builds both executors and loads the fetch script. start then submits one
 * polling loop per topic to the listen executor. Each loop runs the script, loads the body of
 * every returned id, and either dispatches it to the topic's listeners on the task executor or
 * removes it when the body is gone. The volatile running and generation fields are shared by all
 * loops and decide when they end.
 */
package com.github.melrevia.redis.listener;

import com.github.melrevia.redis.connection.DelayMessage;
import com.github.melrevia.redis.connection.MessageConfig;
import com.github.melrevia.redis.message.RedisMessageTemplate;
import com.github.melrevia.thread.ThreadPoolTaskExecutorBuilder;
import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.util.ObjectUtils;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.connection.util.ByteArrayWrapper;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.listener.Topic;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.Assert;

/**
 * The type Redis delay message listener container.
 */
public class RedisDelayMessageListenerContainer implements InitializingBean, DisposableBean, SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(RedisDelayMessageListenerContainer.class);

    /**
     * Classpath location of the Lua fetch script, read once in afterPropertiesSet.
     */
    private static final String FETCH_TOPIC_SCRIPT_PATH = "script/FETCH.lua";

    /**
     * Default pause of 1000 ms after a fetch that returned no ids; recoveryInterval starts at this
     * value.
     */
    private static final long DEFAULT_WAIT_TIME = TimeUnit.SECONDS.toMillis(1);
    /**
     * Wait of 30000 ms before each polling loop makes its first fetch after start.
     */
    private static final long DEFAULT_INIT_WAIT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Read by every polling loop before each fetch; stop clears it so loops end at their next
     * check.
     */
    private volatile boolean running = false;

    /**
     * Raised by each start; a loop keeps running only while it equals the value captured at its
     * own start, e.g. loops started under 1 exit once a restart sets it to 2, so a restart never
     * leaves two pollers on one topic.
     */
    private volatile int generation = 0;

    /**
     * Keys wrap the serialized topic bytes so lookups compare by content, not array identity; each
     * value is a set, so adding the same listener twice to a topic keeps it once and changes its
     * listener count for acks by nothing.
     */
    private final Map<ByteArrayWrapper, Collection<DelayMessageListener>> topicListeners = new ConcurrentHashMap<>();

    /**
     * Serializes topic names into map keys; unwrap reads them back as UTF-8.
     */
    private RedisSerializer<String> serializer = RedisSerializer.string();

    /**
     * Runs the per-topic polling loops; built in afterPropertiesSet unless already set.
     */
    private ThreadPoolTaskExecutor listenExecutor;

    /**
     * Runs listener callbacks; a default pool is built when none is set.
     */
    private Executor taskExecutor;

    /**
     * Milliseconds a polling loop sleeps after a fetch that returned no ids.
     */
    private long recoveryInterval = DEFAULT_WAIT_TIME;

    private MessageConfig messageConfig;

    private RedisMessageTemplate redisMessageTemplate;

    /**
     * Fetch script text with its retry-delay placeholder already replaced; null until
     * afterPropertiesSet.
     */
    private String script;

    public void setMessageConfig(MessageConfig messageConfig) {
        this.messageConfig = messageConfig;
    }

    public void setRedisMessageTemplate(RedisMessageTemplate redisMessageTemplate) {
        this.redisMessageTemplate = redisMessageTemplate;
    }

    public void setTaskExecutor(Executor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setRecoveryInterval(long recoveryInterval) {
        this.recoveryInterval = recoveryInterval;
    }

    /**
     * A null or empty map is ignored; each entry registers its listener on all of its topics, and
     * addListener rejects a null listener or an empty topic collection.
     */
    public void setMessageListeners(Map<? extends DelayMessageListener, Collection<? extends Topic>> listeners) {
        if (MapUtils.isNotEmpty(listeners)) {
            for (Map.Entry<? extends DelayMessageListener, Collection<? extends Topic>> entry : listeners.entrySet()) {
                addListener(entry.getKey(), entry.getValue());
            }
        }
    }

    private void addListener(DelayMessageListener listener, Collection<? extends Topic> topics) {

        Assert.notNull(listener, "A valid listener is required");
        Assert.notEmpty(topics, "At least one topic is required");

        for (Topic topic : topics) {
            ByteArrayWrapper holder = new ByteArrayWrapper(serializer.serialize(topic.getTopic()));
            Collection<DelayMessageListener> collection = topicListeners.get(holder);
            // The first listener of a topic creates that topic's set.
            if (Objects.isNull(collection)) {
                collection = new CopyOnWriteArraySet<>();
                topicListeners.put(holder, collection);
            }
            collection.add(listener);

            if (logger.isDebugEnabled()) {
                logger.debug("Adding listener [{}] on topic [{}]", listener, topic.getTopic());
            }
        }
    }

    /**
     * Submits one task per topic known at this moment; all tasks capture the same generation
     * value, so they stop together.
     */
    private void lazyListen() {

        Collection<ByteArrayWrapper> topics = topicListeners.keySet();
        final int started = ++generation;
        for (ByteArrayWrapper topic : topics) {
            listenExecutor.execute(() -> {
                try {
                    // An interrupt here, e.g. from executor shutdown, ends the task through the
                    // catch below.
                    Thread.sleep(DEFAULT_INIT_WAIT);
                    while (running && started == generation) {
                        // The loop ends when the container is stopped or started again, or when an
                        // interrupt during sleep on executor shutdown escapes to the catch below.
                        boolean listened = listenTopic(unwrap(topic));
                        // Sleeps only when nothing came back, so a non-empty fetch is followed at
                        // once by the next one.
                        if (!listened) {
                            Thread.sleep(this.recoveryInterval);
                        }
                    }
                } catch (Exception e) {
                    // is SHUTDOWN please do nothing
                }
            });
        }
    }

    /**
     * Returns true when any ids were fetched, even if handling some of them failed, which keeps
     * the loop from sleeping.
     */
    private boolean listenTopic(String topic) {

        List<String> messageIds = doListen(topic);
        if (logger.isDebugEnabled()) {
            logger.debug("Listen DelayMessage on topic [{}] ids {}", topic, JsonUtils.toJson(messageIds));
        }

        messageIds.forEach(id -> {
            try {
                String messageBody = redisMessageTemplate.getMessageBody(id);
                if (logger.isDebugEnabled()) {
                    logger.debug("Get DelayMessage body [{}] with id [{}]", messageBody, id);
                }

                if (StringUtils.isNotBlank(messageBody)) {
                    // The body is wrapped with zero delay and the fetched id set, so the ack
                    // lookup and removal in the dispatcher use the same id.
                    DelayMessage delayMessage = new DelayMessage(topic, messageBody, Duration.ZERO);
                    delayMessage.setMessageId(id);
                    // The topic bytes serve as the pattern passed on to listeners.
                    new DispatchMessageListener().onMessage(delayMessage, ObjectUtils.toBytes(topic));
                } else {
                    // A blank or missing body is taken as expired, and its id is removed from the
                    // topic.
                    boolean result = redisMessageTemplate.removeMessage(topic, id);
                    logger.info("DelayMessage body has expired on topic [{}] delete with id [{}] result [{}]",
                            topic, id, result);
                }
            } catch (Exception e) {
                // One failing id is logged and comes again after the retry delay; the others of
                // the fetch are still handled.
                logger.error("Handle DelayMessage failed on topic [{}] with id [{}]", topic, id, e);
            }
        });

        return CollectionUtils.isNotEmpty(messageIds);
    }

    /**
     * Calls the script with the topic as its one key and, as arguments, the current time in
     * milliseconds, the index "0" and the configured fetch size; any failure or null reply yields
     * an empty list.
     */
    private List<String> doListen(String topic) {
        try {
            // inputs
            byte[] topicBytes = ObjectUtils.toBytes(topic);
            // The current time is sent as decimal text, e.g. "1700000000000".
            byte[] scoreBytes = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            byte[] indexBytes = BigDecimal.ZERO.toPlainString().getBytes(StandardCharsets.UTF_8);
            byte[] fetchSizeBytes = String.valueOf(messageConfig.getFetchSize()).getBytes(StandardCharsets.UTF_8);

            Optional<List<byte[]>> results = eval(script, ReturnType.MULTI, 1, topicBytes, scoreBytes, indexBytes,
                    fetchSizeBytes);
            if (results.isPresent()) {
                // The ids are decoded with the template's value serializer, which is assumed to
                // handle strings.
                RedisSerializer<String> valueSerializer = redisMessageTemplate.getRedisTemplate().getValueSerializer();
                return results.get().stream().map(valueSerializer::deserialize).collect(Collectors.toList());
            }
        } catch (Exception e) {
            logger.error("Listen DelayMessage on topic failed [{}]", topic, e);
        }
        return Collections.emptyList();
    }

    /**
     * Sends the full script text with EVAL on each call; a null reply becomes an empty Optional,
     * and any exception is logged and also gives an empty Optional.
     */
    private <T> Optional<T> eval(String script, ReturnType returnType, int numKeys, byte[]... keysAndArgs) {
        try {
            RedisCallback<T> redisCallback = connection ->
                    connection.eval(ObjectUtils.toBytes(script), returnType, numKeys, keysAndArgs);

            return Optional.ofNullable((T) redisMessageTemplate.getRedisTemplate().execute(redisCallback));
        } catch (Exception e) {
            logger.error("Eval fetch script failed [{}] ", script, e);
            return Optional.empty();
        }
    }

    /**
     * Turns a map key back into the topic name used for fetching and dispatch.
     */
    private String unwrap(ByteArrayWrapper holder) {
        return StringUtils.toEncodedString(holder.getArray(), StandardCharsets.UTF_8);
    }

    private class DispatchMessageListener implements DelayMessageListener {

        @Override
        public void onMessage(final DelayMessage message, @Nullable final byte[] pattern) {

            // Listeners are found by the channel bytes, which were built from the same topic name
            // as the map key.
            final Collection<DelayMessageListener> listeners =
                    topicListeners.get(new ByteArrayWrapper(message.getChannel()));
            if (CollectionUtils.isNotEmpty(listeners)) {
                try {
                    // If the message has already been acked by every listener it is removed and
                    // not delivered again; if this check throws, the error is logged and delivery
                    // goes ahead.
                    if (removeDelayMessageIfNecessary(message, listeners)) {
                        logger.info("DelayMessage has consumed with id [{}] body [{}] on topic [{}]",
                                message.getMessageId(), message.getBodyString(), message.getChannelString());
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Remove DelayMessage if necessary error: {}", message.getMessageId(), e);
                }

                // If all listeners will potentially execute, cache contents of pattern in case the provided
                // byte array gets mutated
                final byte[] source = Objects.nonNull(pattern) ? pattern.clone() : message.getChannel();
                // Each listener runs as its own task, so onMessage returns before they finish and
                // one slow listener does not hold up the rest.
                for (DelayMessageListener messageListener : listeners) {
                    taskExecutor.execute(() -> processMessage(messageListener, message, source));
                }
            }
        }

        /**
         * Removes the message only when its ack count has reached the number of listeners, e.g. 2
         * acks with 2 listeners removes it; 1 ack with 2 listeners returns false, and the message
         * is delivered again to both listeners.
         */
        private boolean removeDelayMessageIfNecessary(final DelayMessage message,
                                                      final Collection<DelayMessageListener> listeners) {

            String messageId = message.getMessageId();
            long count = redisMessageTemplate.getMessageAck(messageId);

            if (logger.isDebugEnabled()) {
                logger.debug("Get DelayMessage ack [{}] listener size [{}] with id [{}]",
                        count, CollectionUtils.size(listeners), messageId);
            }

            // The removal call runs only when the count check passes, and its result decides
            // whether delivery is skipped.
            return count >= CollectionUtils.size(listeners)
                    && redisMessageTemplate.removeMessage(message.getChannelString(), messageId);
        }
    }

    /**
     * Process message.
     *
     * @param listener the listener
     * @param message  the message
     * @param pattern  the pattern
     */
    protected void processMessage(DelayMessageListener listener, DelayMessage message, byte[] pattern) {
        // Subclasses may override this to wrap delivery; by default it goes straight to
        // executeListener.
        executeListener(listener, message, pattern);
    }

    /**
     * Execute listener.
     *
     * @param listener the listener
     * @param message  the message
     * @param pattern  the pattern
     */
    protected void executeListener(DelayMessageListener listener, DelayMessage message, byte[] pattern) {
        // A listener exception is logged and swallowed, so it does not end the executor task or
        // affect other listeners.
        try {
            logger.info("MessageListener [{}] consume DelayMessage [{}] on topic [{}]",
                    listener.getClass(), message.getBodyString(), message.getChannelString());
            listener.onMessage(message, pattern);
        } catch (Exception e) {
            logger.error("MessageListener onMessage error：{}，{}", new String(pattern, StandardCharsets.UTF_8), message, e);
        }
    }

    @Override
    public void destroy() {
        // Stops the polling loops first; destroying the executors afterwards interrupts any loop
        // still asleep.
        stop();
        // Any ThreadPoolTaskExecutor is destroyed here, whether it was set from outside or built
        // by afterPropertiesSet.
        if (this.taskExecutor instanceof ThreadPoolTaskExecutor) {
            ((ThreadPoolTaskExecutor) this.taskExecutor).destroy();
            if (logger.isDebugEnabled()) {
                logger.debug("Stopped internally-managed task executor");
            }
        }
        this.listenExecutor.destroy();
        if (logger.isDebugEnabled()) {
            logger.debug("Stopped internally-managed listen executor");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void afterPropertiesSet() {

        // Listeners must be registered before this runs, because the pool size and the polling
        // tasks come from the registered topics.
        Preconditions.checkState(MapUtils.isNotEmpty(topicListeners),
                "A valid listener and one topic is required");
        Assert.notNull(messageConfig, "MessageConfig must not be null!");
        Assert.notNull(redisMessageTemplate, "RedisMessageTemplate must not be null!");

        if (Objects.isNull(this.taskExecutor)) {
            this.taskExecutor =
                    new ThreadPoolTaskExecutorBuilder().threadNamePrefix("DelayMessageListenerExecutor-").build();
        }

        if (Objects.isNull(this.listenExecutor)) {
            // One core thread per topic, so each polling loop has its own thread, e.g. 3 topics
            // give 3 core threads.
            int topics = topicListeners.keySet().size();
            this.listenExecutor = new ThreadPoolTaskExecutorBuilder()
                    .corePoolSize(topics)
                    .threadNamePrefix("DelayTopicListenerExecutor-")
                    .build();
        }

        try (InputStream inputStream = new ClassPathResource(FETCH_TOPIC_SCRIPT_PATH).getInputStream()) {
            // Every "#delayMills" in the script becomes the retry delay in milliseconds, e.g. 5
            // seconds becomes "5000".
            this.script = IOUtils.toString(inputStream,
                    StandardCharsets.UTF_8).replace("#delayMills",
                    String.valueOf(Duration.ofSeconds(this.messageConfig.getRetryDelaySeconds()).toMillis()));

            if (logger.isDebugEnabled()) {
                logger.debug("Initial fetch script done [{}]", this.script);
            }
        } catch (Exception e) {
            // A missing or unreadable script fails bean initialisation rather than leaving script
            // null.
            throw new IllegalStateException("Initial fetch script failed", e);
        }
    }

    @Override
    public int getPhase() {
        // The highest phase makes Spring start this container after other lifecycle beans and stop
        // it before them.
        return Integer.MAX_VALUE;
    }

    @Override
    public void start() {

        // Calling start again while running does nothing; after a stop it starts new loops under a
        // new generation.
        if (!running) {
            this.running = true;
            lazyListen();
            if (logger.isDebugEnabled()) {
                logger.debug("Started RedisDelayMessageListenerContainer");
            }
        }
    }

    @Override
    public void stop() {
        // Only clears the flag and does not wait, so loops exit at their next check and a fetch
        // already under way finishes first.
        if (isRunning()) {
            this.running = false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Stopped RedisDelayMessageListenerContainer");
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
