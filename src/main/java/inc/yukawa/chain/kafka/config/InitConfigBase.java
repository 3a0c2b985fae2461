/*
 * Loads a JSON list of keyed records from a resource and publishes each one to a single topic,
 * using the record's own key as the message key. doInit calls readData, which parses through the
 * inherited parseObject with the subclass's typeRef and passes every record through enhance. Sends
 * block one after another, so records go out in list order, and a failed send ends the loop with
 * an exception.
 */
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.entity.Keyed;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

public abstract class InitConfigBase<V extends Keyed<String>> extends KafkaInitConfigBase<String> {
    private static final Logger LOG = LoggerFactory.getLogger(InitConfigBase.class);

    protected String name;
    protected Resource dataResource;
    protected String topic;

    public InitConfigBase(String name, Resource dataResource, ObjectMapper mapper, ReactiveKafkaProducerTemplate<String, Object> template, String topic) {
        super(mapper, template);
        this.name = name;
        this.dataResource = dataResource;
        this.topic = topic;
    }

    public void doInit() {
        List<V> data = readData();
        // Only the keys are logged, not the full records; an unreadable resource arrives here as
        // an empty list, so nothing is sent.
        LOG.debug("[{}] {} init records: {}", name, data.size(), data.stream().map(Keyed::key).collect(Collectors.toList()));
        data.forEach(s -> sendObject(topic, s.key(), s));
    }

    /**
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * @return TypeReference
     */
    protected abstract TypeReference<List<V>> typeRef();

    /**
     * @return List
     */
    protected List<V> readData() {
        // peek runs inside collect, so enhance has touched every record before any is sent;
        // enhance does nothing unless a subclass overrides it.
        return super
                .<V>parseObject(dataResource, typeRef())
                .stream()
                .peek(this::enhance)
                .collect(Collectors.toList());
    }

    /**
     * @param record V
     */
    protected void enhance(V record) {

    }
}
