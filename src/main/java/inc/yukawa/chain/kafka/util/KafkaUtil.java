/*
 * Static helpers that assemble Kafka client settings as maps or Properties and build Spring Kafka
 * JsonSerde instances. Each getSerDes overload goes through the three-argument configure, which
 * trusts the package of the target class for JSON deserialization. producerProps wraps
 * producerConfig, and the first startProducer overload feeds those Properties to the second, which
 * builds the KafkaProducer.
 */
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;

/**
 * Collection of useful methods to help with configuring, producing and consuming Kafka.
 */
public class KafkaUtil {

    /**
     * The key is Spring Kafka's JSON trusted-packages setting, and the given value is stored
     * unchanged.
     */
    public static Map<String, Object> serialConfig(String trusted) {
        Map<String, Object> config = new HashMap<>();
        config.put("spring.json.trusted.packages", trusted);
        return config;
    }

    /**
     * isKey tells the serde whether it handles record keys or values; the overloads without it
     * configure it for values.
     */
    public static <T> Serde<T> getSerDes(Class<T> cls, boolean isKey, ObjectMapper mapper) {
        return configure(new JsonSerde<>(cls, mapper), cls, isKey);
    }

    public static <T> Serde<T> getSerDes(final Class<T> cls, boolean isKey) {
        return configure(new JsonSerde<>(cls), cls, isKey);
    }

    public static <T> Serde<T> getSerDes(final Class<T> cls, ObjectMapper mapper) {
        return configure(new JsonSerde<>(cls, mapper), cls, false);
    }

    @Deprecated
    public static <T> Serde<T> getSerDes(final Class<T> cls) {
        return configure(new JsonSerde<>(cls), cls, false);
    }

    private static <T> Serde<T> configure(Serde<T> serDe, boolean isKey) {
        serDe.configure(new HashMap<>(), isKey);
        return serDe;
    }

    /**
     * Only the package of cls is trusted, so for a class p.q.Order the trusted value becomes "p.q"
     * and types from other packages are not trusted by this setting.
     */
    private static <T> Serde<T> configure(Serde<T> serDe, Class<T> cls, boolean isKey) {
        serDe.configure(serialConfig(ClassUtils.getPackageName(cls)), isKey);
        return serDe;
    }

    /**
     * Idempotence, retries up to Integer.MAX_VALUE and acks=all make a send retry until all
     * in-sync replicas acknowledge it without writing duplicates. Values are strings, which Kafka
     * accepts for these settings. A null or empty clientId leaves the client id to the producer's
     * default.
     */
    public static Map<String, Object> producerConfig(String bootstrapServers, String clientId) {
        final Map<String, Object> producerConfig = new HashMap<>();

        producerConfig.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        producerConfig.put(ENABLE_IDEMPOTENCE_CONFIG, "true");
        producerConfig.put(RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE));
        producerConfig.put(ACKS_CONFIG, "all");
        if (!StringUtils.isEmpty(clientId)) {
            producerConfig.put(CLIENT_ID_CONFIG, clientId);
        }

        return producerConfig;
    }

    /**
     * Copies the same settings into Properties for the KafkaProducer constructor used by
     * startProducer.
     */
    public static Properties producerProps(String bootstrapServers, String clientId) {
        final Properties producerConfig = new Properties();

        producerConfig.putAll(producerConfig(bootstrapServers, clientId));
        return producerConfig;
    }

    public static <K, V> KafkaProducer<K, V> startProducer(String bootstrapServers, String clientId, Serializer<K> keySerial, Serializer<V> valueSerial) {
        return startProducer(keySerial, valueSerial, producerProps(bootstrapServers, clientId));
    }

    public static <K, V> KafkaProducer<K, V> startProducer(Serializer<K> keySerial, Serializer<V> valueSerial, Properties producerConfig) {
        return new KafkaProducer<>(producerConfig, keySerial, valueSerial);
    }

    /**
     * A null autoCommit and a null or empty groupId leave those keys out, so Kafka's defaults
     * apply. The bootstrap key constant is the same "bootstrap.servers" name for consumers.
     */
    public static Map<String, Object> consumerConfig(String bootstrapServers, String groupId, Boolean autoCommit) {
        final Map<String, Object> config = new HashMap<>();
        config.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        if (autoCommit != null) {
            config.put(ENABLE_AUTO_COMMIT_CONFIG, autoCommit.toString());
        }
        if (!StringUtils.isEmpty(groupId)) {
            config.put(GROUP_ID_CONFIG, groupId);
        }

        return config;
    }

}
