/*
 * Sends chain events through a Spring KafkaTemplate, to the template's default topic or a named
 * one, without waiting for or checking the send result.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.event.ChainEvent;
import inc.yukawa.chain.base.core.event.EventProducer;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.Assert;

public class KafkaEventProducer<K, V> implements EventProducer<K, V> {

    private final KafkaTemplate<K, ChainEvent<V>> template;

    public KafkaEventProducer(KafkaTemplate<K, ChainEvent<V>> template) {
        this.template = template;
    }

    public void fireAndForget(ChainEvent<V> event) {
        template.sendDefault(event);
    }

    public void fireAndForget(ChainEvent<V> event, K key, String channel) {
        // A String key must contain non-whitespace text, or IllegalArgumentException is thrown
        // before sending. A null channel falls back to the template's default topic.
        if (key instanceof String) {
            Assert.hasText((String) key, "key must have some non whitespace char, but was: '" + key + "'");
        }
        if (channel != null) {
            template.send(channel, key, event);
        } else {
            template.sendDefault(key, event);
        }
    }

    public void fireAndForget(ChainEvent<V> event, String channel) {
        template.send(channel, event);
    }
}
