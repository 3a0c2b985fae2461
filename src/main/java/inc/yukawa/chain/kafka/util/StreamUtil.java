/*
 * Static helpers for Kafka Streams applications. They resolve this host's name or address when the
 * configured value is empty or "auto", build a base streams configuration, and poll until a state
 * store can be queried. baseStreamsConfig registers the nested CustomRocksDBConfig by class, so
 * Kafka Streams creates it to tune each RocksDB store. baseStreamsProps wraps that map as
 * Properties.
 */
package inc.yukawa.chain.kafka.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.RocksDBConfigSetter;
import org.rocksdb.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.APPLICATION_ID_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.ROCKSDB_CONFIG_SETTER_CLASS_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.STATE_DIR_CONFIG;

public class StreamUtil {
    private static final Logger log = LoggerFactory.getLogger(StreamUtil.class);
    /**
     * Pause in milliseconds between store lookups for the deprecated wait and the timeout-only
     * overload.
     */
    private static final long STORE_SLEEP_TIME = 200L;

    /**
     * Null, empty or "auto" trigger a lookup of the local host name; any other value is returned
     * unchanged.
     */
    public static String initHostName(String configValue) {
        if (StringUtils.isEmpty(configValue) || "auto".equals(configValue)) {
            return findHostName();
        } else {
            return configValue;
        }
    }

    /**
     * A resolution failure is rethrown unchecked, with the UnknownHostException as its cause.
     */
    public static String findHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same rule as initHostName but yields the local IP address text.
     */
    public static String initHostAddress(String configValue) {
        if (StringUtils.isEmpty(configValue) || "auto".equals(configValue)) {
            return findHostAddress();
        } else {
            return configValue;
        }
    }

    public static String findHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The host goes through initHostAddress. "node1" with port 7070 gives "node1:7070", while
     * "auto" gives the local IP address followed by ":7070".
     */
    public static String initAppServerConfig(String host, int port) {
        return initHostAddress(host) + ":" + port;
    }

    public static Properties baseStreamsProps(String bootstrapServers,
                                              String stateDir, String appId, String processingGuarantee) {
        Properties config = new Properties();
        config.putAll(baseStreamsConfig(bootstrapServers, stateDir, appId, processingGuarantee));
        return config;
    }

    public static Map<String, Object> baseStreamsConfig(String bootstrapServers,
                                                        String stateDir, String appId, String processingGuarantee) {
        Map<String, Object> config = new HashMap<>();

        config.put(ROCKSDB_CONFIG_SETTER_CLASS_CONFIG, CustomRocksDBConfig.class);

        // A null appId is left out, so application.id must come from elsewhere before the streams
        // start.
        if (appId != null) {
            config.put(APPLICATION_ID_CONFIG, appId);
        }
        config.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        config.put(STATE_DIR_CONFIG, stateDir);
        // A consumer group with no committed offsets starts from the oldest retained records.
        config.put(AUTO_OFFSET_RESET_CONFIG, "earliest");
        config.put(StreamsConfig.PROCESSING_GUARANTEE_CONFIG, processingGuarantee);
        config.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 200);

        // The consumer prefix applies the 30,000 ms session timeout only to the consumers inside
        // Kafka Streams.
        config.put(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG), 30 * 1000);

        config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
        // Records with invalid timestamps are logged and skipped, and records that fail
        // deserialization are logged and dropped, instead of stopping the stream threads.
        config.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, LogAndSkipOnInvalidTimestamp.class);
        config.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG, LogAndContinueExceptionHandler.class.getName());

        return config;
    }

    @Deprecated
    public static <T> T waitUntilStoreIsQueryable(final String storeName,
                                                  final QueryableStoreType<T> queryableStoreType,
                                                  final KafkaStreams streams) {
        // The counter is checked after each increment, so the method gives up on the 101st failed
        // lookup. That happens after 100 pauses of 200 ms, about 20 s, and the last exception is
        // rethrown. Every tenth failure is logged at debug level.
        int count = 0;
        while (true) {
            try {
                return streams.store(StoreQueryParameters.fromNameAndType(storeName, queryableStoreType));
            } catch (InvalidStateStoreException e) {
                count++;
                if (count % 10 == 0) {
                    log.debug("Waiting for store {} {} : {}", storeName, count, e.getMessage());
                }
                if (count > 100) {
                    throw e;
                }
                try {
                    Thread.sleep(STORE_SLEEP_TIME);
                } catch (InterruptedException ie) {
                    // Interruption ends the wait with an unchecked exception wrapping it.
                    throw new RuntimeException(ie);
                }
            }
        }
    }

    public static <T> T waitUntilStoreIsQueryable(final String storeName,
                                                  final QueryableStoreType<T> queryableStoreType,
                                                  final KafkaStreams streams,
                                                  final long timeout) {
        return waitUntilStoreIsQueryable(storeName, queryableStoreType, streams, timeout, STORE_SLEEP_TIME);
    }

    public static <T> T waitUntilStoreIsQueryable(final String storeName,
                                                  final QueryableStoreType<T> queryableStoreType,
                                                  final KafkaStreams streams,
                                                  final long timeout,
                                                  final long sleep) {
        // The deadline is fixed once. With timeout 5000 and sleep 200 there are about 25 retries,
        // and the final failure can surface up to one sleep plus one lookup after the deadline. A
        // timeout of 0 allows a single attempt.
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                return streams.store(StoreQueryParameters.fromNameAndType(storeName, queryableStoreType));
            } catch (InvalidStateStoreException e) {
                if (System.currentTimeMillis() >= deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }
    }

    /**
     * Kafka Streams calls setConfig for each RocksDB store it opens.
     */
    public static class CustomRocksDBConfig implements RocksDBConfigSetter {

        @Override
        public void setConfig(final String storeName, final Options options, final Map<String, Object> configs) {
            // Uses at least two background threads even on one CPU; 8 processors give 8.
            int compactionParallelism = Math.max(Runtime.getRuntime().availableProcessors(), 2);

            options.setIncreaseParallelism(compactionParallelism);
        }

        @Override
        public void close(final String storeName, final Options options) {
            // setConfig allocates nothing that needs closing.
        }
    }
}
