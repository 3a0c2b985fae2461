package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import inc.yukawa.chain.kafka.util.KafkaUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;
import org.springframework.kafka.support.serializer.JsonSerializer;

import reactor.kafka.sender.SenderOptions;

public abstract class KafkaConfigBase {

    @Value("${spring.kafka.bootstrap-servers:localhost:9092}")
    protected String bootstrapServers;

    @Value("${spring.kafka.state.dir:/tmp/kafka-streams}")
    protected String stateDir;

    @Value("${spring.kafka.processing.guarantee:at_least_once}")
    protected String processingGuarantee;

    /**
     * The empty default injects an empty string, not null. The null initialiser only holds before
     * injection.
     */
    @Value("${spring.kafka.producer.client-id:}")
    protected String clientId = null;

    /**
     * Passed to KafkaTemplate; true flushes the producer after every send.
     */
    @Value("${spring.kafka.producer.autoflush:true}")
    protected boolean autoFlush = true;

    @Bean
    public ObjectMapper objectMapper() {
        // Unknown properties are ignored on both write and read, dates are written as text rather
        // than numeric timestamps, and null fields are left out of the output.
        return JsonMapper.builder()
                .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, false)
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                .configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .build()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Bean("kafka.ProducerProps")
    public Properties producerProps() {
        // The same settings as Properties, for KafkaProducer; the Map form below feeds the
        // producer factory.
        return KafkaUtil.producerProps(bootstrapServers, clientId);
    }

    @Bean("kafka.ProducerConfig")
    public Map<String, Object> producerConfig() {
        return KafkaUtil.producerConfig(bootstrapServers, clientId);
    }

    /**
     * @return KafkaProducer
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> KafkaProducer<K, V> kafkaProducer() {
        // In a proxied @Configuration subclass this call resolves to the container's bean;
        // otherwise each call builds a new mapper.
        var mapper = objectMapper();
        // Keys and values both go through JSON, so a String key is written as a quoted JSON
        // string.
        return kafkaProducer(new JsonSerializer<>(mapper), new JsonSerializer<>(mapper), producerProps());
    }

    /**
     * @param keySerial   the key serial
     * @param valueSerial the value serial
     * @param config      the configuration
     * @return KafkaProducer
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> KafkaProducer<K, V> kafkaProducer(Serializer<K> keySerial, Serializer<V> valueSerial, Properties config) {
        return new KafkaProducer<>(config, keySerial, valueSerial);
    }

    /**
     * @return DefaultKafkaProducerFactory
     * @param config        the configuration
     * @param keySerializer the key serializer
     * @param valueSerializer the value serializer
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> ProducerFactory<K, V> producerFactory(Map<String, Object> config, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
        return new DefaultKafkaProducerFactory<>(config, keySerializer, valueSerializer);
    }

    /**
     * @return KafkaTemplate
     * @param keySerial   the key serial
     * @param valueSerial the value serial
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(Serializer<K> keySerial, Serializer<V> valueSerial) {
        // Each call builds a new producer factory, so every template owns its own producers.
        var factory = producerFactory(producerConfig(), keySerial, valueSerial);
        return new KafkaTemplate<>(factory, autoFlush);
    }

    /**
     * @return KafkaTemplate
     * @param keySerial   the key serial
     * @param valueSerial the value serial
     * @param defaultTopic the default topic
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(Serializer<K> keySerial, Serializer<V> valueSerial, String defaultTopic) {
        var template = kafkaTemplate(keySerial, valueSerial);
        template.setDefaultTopic(defaultTopic);
        return template;
    }

    /**
     * @return ReactiveKafkaProducerTemplate
     * @param properties the Kafka properties
     */
    protected ReactiveKafkaProducerTemplate<?, ?> reactiveKafkaTemplate(KafkaProperties properties) {
        // Serializers here come from the Spring Kafka properties, not from objectMapper.
        var options = SenderOptions.create(properties.buildProducerProperties(null));
        return new ReactiveKafkaProducerTemplate<>(options);
    }

    /**
     * @param properties the Kafka properties
     * @param keySerial the key serializer
     * @param valueSerial the value serializer
     * @return ReactiveKafkaProducerTemplate
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> ReactiveKafkaProducerTemplate<K, V> reactiveKafkaTemplate(KafkaProperties properties,
                                                                               Serializer<K> keySerial,
                                                                               Serializer<V> valueSerial) {
        // Explicit serializers replace any serializer classes named in the properties.
        var options = SenderOptions.<K, V>create(properties.buildProducerProperties(null))
                .withKeySerializer(keySerial)
                .withValueSerializer(valueSerial);
        return new ReactiveKafkaProducerTemplate<>(options);
    }

}
