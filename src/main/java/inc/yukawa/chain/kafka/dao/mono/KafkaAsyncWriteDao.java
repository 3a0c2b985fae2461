/*
 * Writes and deletes entries by sending records to one Kafka topic through the reactive producer
 * template. put sends the key and value and, once the send succeeds, emits the value it was given.
 * deleteKey sends a null value for the key, which compacted topics treat as a tombstone, and emits
 * 1. The topic comes from the constructor or setTopic, read through findTopic.
 */
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

/**
 * Simple put/delete on Kafka topic implementation
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public class KafkaAsyncWriteDao<K, V> extends KafkaTemplateDao<K, V> implements MonoWriteDao<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaAsyncWriteDao.class);

    /**
     * Leaves the topic null, so setTopic must supply one before put or deleteKey is used.
     */
    @Deprecated(forRemoval = true)
    public KafkaAsyncWriteDao(ReactiveKafkaProducerTemplate<K, ? super V> template) {
        // The cast selects the String constructor; a bare null would be ambiguous with the
        // NewTopic one.
        this(template, (String) null);
    }

    public KafkaAsyncWriteDao(ReactiveKafkaProducerTemplate<K, ? super V> template, String topic) {
        super(template, topic);
    }

    public KafkaAsyncWriteDao(ReactiveKafkaProducerTemplate<K, ? super V> template, NewTopic topic) {
        this(template, topic.name());
    }

    @Override
    public Mono<V> put(K key, V value) {
        // Only String keys are checked. A blank key such as "  " throws IllegalArgumentException
        // at call time, not as a Mono error, and nothing is sent.
        if (key instanceof String) {
            Assert.hasText((String) key, "string key must have some non whitespace char, but was: '" + key + "'");
        }

        // Mono.just(key) only carries the trace log before the send. then() drops the key and
        // continues with the send, and findTopic is read once per argument when the chain is
        // built.
        return Mono.just(key)
                   .doOnNext(e -> LOG.trace("[{}] about to send: key={}, value={}", findTopic(), key, value))
                   .then(template.send(findTopic(), key, value))
                   .doOnNext(r -> LOG.debug("[{}] sent: key={}, valueSize={}bytes", r.recordMetadata(), key, r.recordMetadata().serializedValueSize()))
                   .doOnError(e -> LOG.error("Send failed for: " + key, e))
                   .thenReturn(value);
    }

    public Mono<Integer> deleteKey(K key) {
        return Mono.just(key)
                   .doOnNext(e -> LOG.trace("[{}] about to delete: key={}", findTopic(), key))
                   .then(template.send(findTopic(), key, null))
                   .doOnNext(r -> LOG.debug("[{}] delete: key={}", r.recordMetadata(), key))
                   .doOnError(e -> LOG.error("Delete failed for: " + key, e))
                   .thenReturn(1);
    }
}
