/*
 * Immutable pair of a topic name and a topic code, both fixed by the constructor.
 */
package com.ixtedex.rumani.news.Model;

public class FCMTopic {
    private final String topicName;
    private final String topicCode;

    public FCMTopic(String topicName, String topicCode) {
        this.topicName = topicName;
        this.topicCode = topicCode;
    }

    public String getTopicName() { return topicName; }
    public String getTopicCode() { return topicCode; }
}
