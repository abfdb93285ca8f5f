package com.github.melrevia.redis.listener;

import java.util.List;

import org.springframework.data.redis.listener.Topic;

/**
 * The type TopicMatcher.
 */
public interface TopicMatcher {

    /**
     * Match topics.
     *
     * @return the list
     */
    List<Topic> matchTopics();
}
