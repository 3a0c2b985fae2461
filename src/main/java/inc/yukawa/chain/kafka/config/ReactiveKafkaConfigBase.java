package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerializer;

import reactor.kafka.receiver.ReceiverOptions;
import reactor.kafka.sender.SenderOptions;

/**
 * Builds reactive producer and consumer options from Spring Kafka properties, always with String
 * keys.
 */
public abstract class ReactiveKafkaConfigBase {

    protected final Logger log = LoggerFactory.getLogger(ReactiveKafkaConfigBase.class);

    @Bean("chain.jsonReactiveKafkaProducerTemplate")
    public ReactiveKafkaProducerTemplate<String, Object> jsonReactiveKafkaProducerTemplate(KafkaProperties properties,
                                                                                           ObjectMapper mapper) {
        // Keys are plain strings here, unlike KafkaConfigBase, which JSON-encodes keys. Values are
        // JSON written with the injected mapper.
        return defaultReactiveKafkaTemplate(properties, Serdes.String().serializer(), new JsonSerializer<>(mapper));
    }

    @Bean("chain.stringReceiverOptions")
    public ReceiverOptions<String, String> stringReceiverOptions(KafkaProperties kafkaProps) {
        // Only the value deserializer is replaced; the key deserializer comes from
        // objectReceiverOptions.
        return this.<String>objectReceiverOptions(kafkaProps)
                .withValueDeserializer(new ErrorHandlingDeserializer<>(Serdes.String().deserializer()));
    }

    @Bean("chain.jsonReceiverOptions")
    public ReceiverOptions<String, Object> jsonReceiverOptions(KafkaProperties kafkaProps) {
        // No value deserializer is set here, so the value type depends on the value deserializer
        // named in the consumer properties.
        return objectReceiverOptions(kafkaProps);
    }

    /**
     * @param kafkaProps the Kafka properties
     * @param typeRef the type reference
     * @param mapper the object mapper
     * @return ReceiverOptions
     * @param <T> the entity class
     */
    protected <T> ReceiverOptions<String, T> jsonReceiverOptions(KafkaProperties kafkaProps, TypeReference<T> typeRef,
                                                                 ObjectMapper mapper) {
        // A bad payload yields a null value with the exception recorded in a header instead of
        // throwing on poll. With false, type headers are ignored, so typeRef alone decides the
        // target type.
        return this.<T>objectReceiverOptions(kafkaProps)
                .withValueDeserializer(new ErrorHandlingDeserializer<>(new JsonDeserializer<>(typeRef, mapper, false)));
    }

    /**
     * @param kafkaProps the Kafka properties
     * @param clazz the class type
     * @param mapper the object mapper
     * @return ReceiverOptions
     * @param <T> the entity class
     */
    protected <T> ReceiverOptions<String, T> jsonReceiverOptions(KafkaProperties kafkaProps, Class<T> clazz,
                                                                 ObjectMapper mapper) {
        // Same as the TypeReference overload, for non-generic target classes.
        return this.<T>objectReceiverOptions(kafkaProps)
                .withValueDeserializer(new ErrorHandlingDeserializer<>(new JsonDeserializer<>(clazz, mapper, false)));
    }

    /**
     * @param kafkaProps the Kafka properties
     * @return ReceiverOptions
     * @param <T> the entity class
     */
    protected <T> ReceiverOptions<String, T> objectReceiverOptions(KafkaProperties kafkaProps) {
        // The key deserializer is always String, wrapped so that a bad key does not throw on poll.
        return this.<String, T>defaultReceiverOptions(kafkaProps)
                .withKeyDeserializer(new ErrorHandlingDeserializer<>(Serdes.String().deserializer()));
    }

    /**
     * @param kafkaProps the Kafka properties
     * @return ReceiverOptions
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> ReceiverOptions<K, V> defaultReceiverOptions(KafkaProperties kafkaProps) {
        // These listeners only log partition changes; they neither commit nor seek.
        return ReceiverOptions.<K, V>create(kafkaProps.buildConsumerProperties(null))
                .addAssignListener(partitions -> log.info("onPartitionsAssigned {}", partitions))
                .addRevokeListener(partitions -> log.info("onPartitionsRevoked {}", partitions));
    }

    /**
     * @param kafkaProps the Kafka properties
     * @param keySerial the key serializer
     * @param valueSerial the value serializer
     * @return ReactiveKafkaProducerTemplate
     * @param <K> the key type
     * @param <V> the value type
     */
    protected <K, V> ReactiveKafkaProducerTemplate<K, V> defaultReactiveKafkaTemplate(KafkaProperties kafkaProps,
                                                                                      Serializer<K> keySerial,
                                                                                      Serializer<V> valueSerial) {
        var options = SenderOptions.<K, V>create(kafkaProps.buildProducerProperties(null))
                .withKeySerializer(keySerial)
                .withValueSerializer(valueSerial);
        return new ReactiveKafkaProducerTemplate<>(options);
    }

}
