/*
 * Answers filtered queries over a distributed state store by fanning out to every instance that
 * hosts it. findKeyValues gets all hosts of the store from the metadata and merges one Flux per
 * host. The local Flux iterates the local store and keeps entries that pass asPredicate(filter). A
 * remote Flux POSTs the filter to findPath on that host and decodes typed key-value pairs. Results
 * from different hosts interleave as they arrive, and an error from any one host fails the merged
 * Flux.
 */
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;

/**
 * Distributed Kafka Store filtering implementation
 */
public abstract class DistributedKafkaStoreReadDao<K, V, F> extends DistributedKafkaStoreLoadDao<K, V> implements KafkaMonoReadDao<K, V, F> {

    private static final Logger LOG = LoggerFactory.getLogger(DistributedKafkaStoreReadDao.class);

    // KeyValue of K and V as the subclass binds them, so that remote entries are decoded typed.
    protected final ParameterizedTypeReference<KeyValue<K, V>> keyValueType = ParameterizedTypeReference.forType(
            ResolvableType.forClassWithGenerics(KeyValue.class,
                    ResolvableType.forInstance(this).as(DistributedKafkaStoreReadDao.class).getGeneric(0).toClass(),
                    ResolvableType.forInstance(this).as(DistributedKafkaStoreReadDao.class).getGeneric(1).toClass()).getType());

    public DistributedKafkaStoreReadDao(WebClient webClient, String storeName, Properties streamProps, Serializer<K> keySerializer) {
        super(webClient, storeName, streamProps, keySerializer);
    }

    public Flux<KeyValue<K, V>> findLocalKeyValues(F filter) {
        // Entries the iterator yields as null are dropped before the filter predicate sees them.
        LOG.debug("[{}]: local call find: {}", storeName, filter);

        // The iterator is opened on subscription, one for each subscriber, and closed when the
        // Flux completes, errors or is cancelled.
        return Flux.using(() -> getKeyValueStore().all(), all -> Flux.fromIterable(() -> all), KeyValueIterator::close)
                .filter(Objects::nonNull)
                .filter(asPredicate(filter));
    }

    @Override
    public Flux<KeyValue<K, V>> findKeyValues(F filter) {
        // If the metadata lists no hosts, merge of an empty list completes at once with no
        // results.
        List<HostStoreInfo> hostStoreInfos = metaService.streamsMetadataForStore(storeName);
        // merge subscribes to all host Fluxes together, so remote calls run concurrently and no
        // cross-host order is kept.
        return Flux.merge(hostStoreInfos.stream()
                                        .map(hostInfo -> findKeyValues(hostInfo, filter))
                                        .collect(Collectors.toList()));
    }

    protected Flux<KeyValue<K, V>> findKeyValues(HostStoreInfo hostWithKey, F filter) {
        // Uses the same host-and-port match as load, so this instance is read directly and never
        // through HTTP.
        if (isLocal(hostWithKey)) {
            return findLocalKeyValues(filter);
        } else {
            return findRemoteKeyValues(hostWithKey, filter);
        }
    }

    protected Flux<KeyValue<K, V>> findRemoteKeyValues(HostStoreInfo hostWithKey, F filter) {

        String url = findFromRemoteUrl(hostWithKey, filter)
                .build()
                .toUriString();
        LOG.debug("[{}]: remote call for find: {} using url: {}", storeName, filter, url);

        // The remote endpoint must answer with a body decodable as a sequence of KeyValue entries
        // of K and V.
        return webClient.post()
                .uri(url)
                .bodyValue(filter)
                .retrieve()
                .bodyToFlux(keyValueType);
    }

    protected UriComponentsBuilder findFromRemoteUrl(HostStoreInfo hostWithKey, F filter) {
        return UriComponentsBuilder.newInstance()
                                   .scheme(scheme)
                                   .host(hostWithKey.getHost())
                                   .port(hostWithKey.getPort())
                                   .path(hostWithKey.getCtxp())
                                   .path(findPath());

    }

    protected abstract String findPath();
}
