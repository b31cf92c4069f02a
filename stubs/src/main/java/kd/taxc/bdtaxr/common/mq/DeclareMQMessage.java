// Working replacement for the outside base module's DeclareMQMessage: the declaration MQ message read from JSON.
package kd.taxc.bdtaxr.common.mq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeclareMQMessage {

    private String topic;
    private String event;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
