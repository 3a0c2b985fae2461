/*
 * Builds a Kafka Streams topology that folds the events read from the event topic into one
 * aggregate event per key, then writes each aggregate's payload to the data topic. Records first
 * pass preFilter, are grouped by key, and are aggregated by the injected handler starting from
 * blankEvent. They then pass postFilter before their payload is published. The filters and the pre
 * and post hooks are protected and can be overridden to add steps around the aggregation.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;

import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Aggregator;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.util.StringUtils;

public class KafkaEventHandlerStream<K, V, E extends ChainEventBean<V>> extends KafkaStreamsDao {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaEventHandlerStream.class);

    /**
     * An aggregate carrying this name, in any letter case, is dropped by postFilter. The stored
     * aggregate is still updated, but nothing is published to the data topic.
     */
    public static final String SKIP = "SKIP";

    protected final Serde<K> keySerde;
    protected final Serde<V> dataSerde;
    protected final Serde<E> eventSerde;
    protected final NewTopic dataTopic;
    protected final NewTopic eventTopic;
    protected Aggregator<Object, E, E> eventHandler;
    protected ParameterizedTypeReference<E> eventType;

    public KafkaEventHandlerStream(Properties streamProps, NewTopic dataTopic, NewTopic eventTopic, Serde<K> keySerde, Serde<V> dataSerde, Serde<E> eventSerde, Aggregator<Object, E, E> eventHandler) {
        super(streamProps);
        this.dataTopic = dataTopic;
        this.eventTopic = eventTopic;

        this.keySerde = keySerde;
        this.dataSerde = dataSerde;
        this.eventSerde = eventSerde;

        this.eventHandler = eventHandler;
        // Resolves E from the runtime class's binding of KafkaEventHandlerStream's third type
        // parameter. It resolves to a concrete class only when a subclass, anonymous or not, fixes
        // E.
        this.eventType = ParameterizedTypeReference.forType(ResolvableType
                .forInstance(this)
                .as(KafkaEventHandlerStream.class)
                .getGeneric(2)
                .getType());
    }

    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder streamsBuilder = new StreamsBuilder();

        KStream<K, E> events = streamsBuilder.stream(eventTopic.name(), Consumed.with(keySerde, eventSerde));

        events = eventPreProcess(events);

        // The store keeps one aggregate per key. For each record, the handler receives the key,
        // the incoming event and the current aggregate, which is a blankEvent for the first event
        // of a key.
        events = events
                .groupByKey(Grouped.with(keySerde, eventSerde))
                .aggregate(this::blankEvent, eventHandler, Materialized.with(keySerde, eventSerde))
                .toStream();

        events = eventPostProcess(events);

        events
                .mapValues(v -> v == null ? null : v.getPayload())
                .peek((k, v) -> LOG.debug("[{}@{}] put: {}", dataTopic.name(), k, v))
                .to(dataTopic.name(), Produced.with(keySerde, dataSerde));


        return streamsBuilder;
    }

    protected KStream<K, E> eventPreProcess(KStream<K, E> stream) {
        return stream
                .peek((k, v) -> LOG.trace("[{}@{}] process: {}", eventTopic.name(), k, v))
                .filter(this::preFilter);
    }

    protected boolean preFilter(K key, E event) {
        // DELETE is the only name accepted with a null payload, matching the deletes written by
        // key. A null key or null name, or a blank String key such as "", rejects the record with
        // a warning.
        boolean accept = key != null && event != null && event.getName() != null && (event.getPayload() != null || "DELETE".equalsIgnoreCase(event.getName()));
        if (key instanceof String) {
            accept &= StringUtils.hasText((String) key);
        }
        if (!accept) {
            LOG.warn("Skipping invalid event: {} {}", key, event);
        }
        return accept;
    }

    protected KStream<K, E> eventPostProcess(KStream<K, E> stream) {
        return stream.filter(this::postFilter);
    }

    protected boolean postFilter(K key, E event) {
        boolean accept = key != null && (event == null || !SKIP.equalsIgnoreCase(event.getName()));
        if (key instanceof String) {
            accept &= StringUtils.hasText((String) key);
        }
        if (!accept) {
            LOG.warn("Skipping invalid post event: {} {}", key, event);
        }
        return accept;
    }

    protected E blankEvent() {
        try {
            // Needs E to be a concrete class with an accessible no-argument constructor. Anything
            // else, including an unresolved E, is logged and rethrown as IllegalStateException.
            return (E) Class.forName(eventType.getType().getTypeName()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOG.error("Unable to create blank event", e);
            throw new IllegalStateException(e);
        }
    }

}
