/*
 * Holds the reactive producer template and the optional target topic shared by Kafka-writing DAOs.
 * Subclasses read the topic through findTopic.
 */
package inc.yukawa.chain.kafka.dao.mono;

import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

/**
 * Base class for Kafka reactive template implementation
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public abstract class KafkaTemplateDao<K, V> {

    protected final ReactiveKafkaProducerTemplate<K, ? super V> template;
    /**
     * Stays null unless the constructor or setTopic supplies a topic.
     */
    private String topic = null;

    public KafkaTemplateDao(ReactiveKafkaProducerTemplate<K, ? super V> template) {
        this.template = template;
    }

    public KafkaTemplateDao(ReactiveKafkaProducerTemplate<K, ? super V> template, String topic) {
        this(template);
        this.topic = topic;
    }

    /**
     * Returns the configured topic, or null when none is set.
     */
    protected String findTopic() {
        if (this.topic != null) {
            return this.topic;
        }

        return null;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        // Renders the class name and topic, for example KafkaAsyncWriteDao{orders}, or with null
        // when unset.
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        sb.append(findTopic());
        sb.append('}');
        return sb.toString();
    }
}
