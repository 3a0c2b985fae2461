/*
 * Gives init configs two helpers: one parses a JSON resource into a typed list, and one sends a
 * single value to a topic through the reactive producer template. Parse failures never propagate;
 * they are logged and turned into an empty list. A send waits for the broker's result before it
 * returns.
 */
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

public class KafkaInitConfigBase<K> {
    private static final Logger log = LoggerFactory.getLogger(KafkaInitConfigBase.class);

    protected final ObjectMapper mapper;

    protected final ReactiveKafkaProducerTemplate<K, Object> template;

    public KafkaInitConfigBase(ObjectMapper mapper, ReactiveKafkaProducerTemplate<K, Object> template) {
        this.mapper = mapper;
        this.template = template;
    }

    /**
     * @param res the resource
     * @param typeRef the type reference
     * @return List
     * @param <R> the type parameter
     */
    protected <R> List<R> parseObject(Resource res, TypeReference<List<R>> typeRef) {
        // Any failure, whether the resource is missing or the JSON is bad, is logged with its
        // stack trace and yields an empty list, so callers send nothing instead of failing.
        try {
            // The input stream works for any readable resource, a classpath resource in a jar too.
            var values = mapper.<List<R>>readValue(res.getInputStream(), typeRef);
            log.debug("Read {} values", values.size());
            return values;
        } catch (Exception ex) {
            log.error("{} while mapping a JSON String to {} list", ex.getClass().getSimpleName(), typeRef, ex);
            return Collections.emptyList();
        }
    }

    /**
     * block() makes the send synchronous: it waits for the result, and after an error is logged it
     * is rethrown to the caller.
     */
    protected void sendObject(String topic, K key, Object value) {
        template
                .send(topic, key, value)
                .doOnNext(r -> log.debug("[{}] sent: key={}, valueSize={}bytes", r.recordMetadata(), key, r.recordMetadata().serializedValueSize()))
                .doOnError(e -> log.error("Send failed for: "+ key, e))
                .block();
    }
}
