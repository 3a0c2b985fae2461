/*
 * Loads a value by key from a Kafka Streams state store whose partitions may be spread over
 * several instances. initStreams builds the MetadataService when the streams are created, so load
 * and meta need that to have happened first. load asks the metadata which host holds the key, then
 * takes one of three branches. It fails with 503 when no host is assigned. It reads through the
 * parent's local load when the host is this instance. Otherwise it sends an HTTP GET to that
 * instance's loadPath and decodes the body as V.
 */
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.kafka.util.MetadataService;
import inc.yukawa.chain.kafka.util.StreamUtil;

import jakarta.annotation.PostConstruct;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.state.HostInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Distributed Kafka Store loading implementation
 */
public abstract class DistributedKafkaStoreLoadDao<K, V> extends KafkaStoreLoadDao<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(DistributedKafkaStoreLoadDao.class);

    protected Serializer<K> keySerializer;
    protected WebClient webClient;
    protected MetadataService metaService;
    // V as the subclass binds it, so that a remote value is decoded as V and not as a Map.
    protected final ParameterizedTypeReference<V> type = ParameterizedTypeReference.forType(
            ResolvableType.forInstance(this).as(DistributedKafkaStoreLoadDao.class).getGeneric(1).toClass());

    /**
     * Scheme used for every remote URL built here and in subclasses.
     */
    @Value("${server.servlet.scheme:http}")
    protected String scheme = "http";
    /**
     * There is no default, so the server.port property must resolve for injection to succeed.
     */
    @Value("${server.port}")
    protected int port;
    @Value("${server.host:auto}")
    protected String host;

    public DistributedKafkaStoreLoadDao(WebClient webClient, String storeName, Properties streamProps, Serializer<K> keySerializer) {
        super(storeName, streamProps);
        this.webClient = webClient;
        this.keySerializer = keySerializer;
    }

    @PostConstruct
    public void initHost() {
        // Runs after injection, so the injected host value, possibly the default "auto", is what
        // gets resolved. isLocal compares against the result.
        host = StreamUtil.initHostAddress(host);
    }

    @Override
    protected KafkaStreams initStreams(Topology topology, Properties props) {
        KafkaStreams kafkaStreams = super.initStreams(topology, props);
        metaService = new MetadataService(kafkaStreams);

        return kafkaStreams;
    }

    @Override
    public Mono<V> load(K key) {
        HostStoreInfo hostWithKey = metaService.streamsMetadataForStoreAndKey(storeName, key, keySerializer);

        if (isUnavailable(hostWithKey)) {
            LOG.warn("[{}]: unavailable key: {}", storeName, key);
            // Wrapping the error as a WebClientResponseException lets callers handle a missing
            // host like a remote HTTP 503.
            return Mono.error(new WebClientResponseException(HttpStatus.SERVICE_UNAVAILABLE.value(), "No host assigned to partition with key: " + key, null, null, null));
        }

        if (isLocal(hostWithKey)) {
            LOG.debug("[{}]: local call for key: {}", storeName, key);
            return super.load(key);
        }

        String url = loadFromRemoteUrl(hostWithKey, key)
                .build()
                .toUriString();
        LOG.debug("[{}]: remote call for key: {} using url: {}", storeName, key, url);

        // retrieve() turns 4xx and 5xx responses into WebClientResponseException errors on the
        // returned Mono.
        return webClient.get()
                        .uri(url)
                        .retrieve()
                        .bodyToMono(type);
    }

    protected UriComponentsBuilder loadFromRemoteUrl(HostStoreInfo hostWithKey, K key) {
        return UriComponentsBuilder.newInstance()
                                   .scheme(scheme)
                                   .host(hostWithKey.getHost())
                                   .port(hostWithKey.getPort())
                                   .path(hostWithKey.getCtxp())
                                   .path(loadPath())
                                   .queryParam(keyParam(), key);
    }

    protected abstract String loadPath();

    /**
     * Override to change the query parameter name that carries the key.
     */
    protected String keyParam() {
        return "id";
    }

    /**
     * The instances that host this store.
     */
    public Flux<HostStoreInfo> meta() {
        // Lists every instance hosting the store, this one included, as the metadata reports them.
        return Flux.fromIterable(metaService.streamsMetadataForStore(storeName));
    }

    protected boolean isUnavailable(HostStoreInfo hostWithKey) {
        // Compares host and port against Kafka Streams' sentinel HostInfo.unavailable(), which
        // marks a key with no assigned host.
        return HostInfo.unavailable().host().equals(hostWithKey.getHost())
                && HostInfo.unavailable().port() == hostWithKey.getPort();
    }

    protected boolean isLocal(HostStoreInfo hostWithKey) {
        return hostWithKey.getHost().equals(host) && hostWithKey.getPort() == port;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
