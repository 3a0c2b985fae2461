package inc.yukawa.chain.kafka.util;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyQueryMetadata;
import org.apache.kafka.streams.state.HostInfo;

/**
 * Finds the instances that host a state store, from the Kafka Streams metadata that each instance
 * publishes through its application.server setting. It knows no context path, so ctxp is empty.
 */
public class MetadataService {

    private final KafkaStreams streams;

    public MetadataService(KafkaStreams streams) {
        this.streams = streams;
    }

    public List<HostStoreInfo> streamsMetadataForStore(String store) {
        return streams.streamsMetadataForStore(store)
                      .stream()
                      .map(metadata -> hostStoreInfo(metadata.hostInfo()))
                      .collect(Collectors.toList());
    }

    /**
     * The active host of the key's partition, or HostInfo.unavailable() when no instance holds it.
     */
    public <K> HostStoreInfo streamsMetadataForStoreAndKey(String store, K key, Serializer<K> keySerializer) {
        KeyQueryMetadata metadata = streams.queryMetadataForKey(store, key, keySerializer);
        return hostStoreInfo(metadata == null ? HostInfo.unavailable() : metadata.activeHost());
    }

    private static HostStoreInfo hostStoreInfo(HostInfo hostInfo) {
        return new HostStoreInfo(hostInfo.host(), hostInfo.port(), "");
    }
}
