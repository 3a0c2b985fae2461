/*
 * Spring configuration base for Kafka Streams applications, meant to be subclassed. It exposes a
 * lazily created RocksDB config setter bean and a HostStoreInfo bean built from the server host,
 * port and context path. Its protected baseStreamsProps starts from StreamUtil's base properties,
 * using connection fields inherited from KafkaConfigBase plus the application id injected here,
 * then adds defaults that subclasses can extend or override.
 */
package inc.yukawa.chain.kafka.config;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.DefaultProductionExceptionHandler;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.state.RocksDBConfigSetter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.kafka.support.serializer.JsonSerde;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.APPLICATION_ID_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.DEFAULT_PRODUCTION_EXCEPTION_HANDLER_CLASS_CONFIG;
import static org.apache.kafka.streams.StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG;

public abstract class KafkaStreamsConfigBase extends KafkaConfigBase{
    /**
     * Falls back to "earliest" when the property is absent; used as the consumer auto.offset.reset
     * value.
     */
    @Value("${spring.kafka.streams.offset.rest:earliest}")
    protected String offsetRest = "earliest";
    /**
     * The placeholder has no default, so the property must be set for this field to resolve.
     */
    @Value("${spring.kafka.streams.application-id}")
    protected String appId = null;

    @Bean
    @Lazy
    public RocksDBConfigSetter getRocksDBConfig(){
        return new StreamUtil.CustomRocksDBConfig();
    }

    @Bean
    public HostStoreInfo hostInfo(@Value("${server.host:auto}") String host,
                                  @Value("${server.port:3333}") int port,
                                  @Value("${server.servlet.context-path:}") String ctxp){
        // Host defaults to "auto" and goes through StreamUtil.initHostAddress; port defaults to
        // 3333 and the context path to empty.
        return new HostStoreInfo(StreamUtil.initHostAddress(host), port, ctxp);
    }

    // Add More defaults here, or Override
    protected Properties baseStreamsProps(){
        Properties props = StreamUtil.baseStreamsProps(bootstrapServers, stateDir, appId, processingGuarantee);
        props.put(AUTO_OFFSET_RESET_CONFIG, offsetRest);
        // handling deserialization error
        props.put(DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG, LogAndContinueExceptionHandler.class);
        props.put(DEFAULT_PRODUCTION_EXCEPTION_HANDLER_CLASS_CONFIG, DefaultProductionExceptionHandler.class);
        // Keys default to String serdes, values to JSON serdes.
        props.put(DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());

        // consumerPrefix scopes the 10000 ms session timeout to the consumers that Kafka Streams
        // creates.
        props.put(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG), 10000);

        props.put(DEFAULT_VALUE_SERDE_CLASS_CONFIG, JsonSerde.class);

        // Written last, so it replaces any application id already present in props.
        props.put(APPLICATION_ID_CONFIG, appId);
        return props;
    }

}
