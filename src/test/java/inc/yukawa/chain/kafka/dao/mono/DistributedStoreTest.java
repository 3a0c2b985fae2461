/*
 * Runs two distributed Kafka Streams store instances side by side, each with its own HTTP server,
 * and checks that a lookup from either one reaches the instance that owns the key. Each instance
 * serves /load and /find over Reactor Netty and delegates them to its PersonStore. It advertises
 * its host and port through the Streams application server setting, so the other instance can
 * route to it via the streams metadata. The class-level setup seeds a two-partition topic, starts
 * both instances, and waits until the partitions are split between them. The tests then check
 * cross-instance reads, lazy opening and closing of the store iterator, and the host metadata a
 * repo exposes.
 */
package inc.yukawa.chain.kafka.dao.mono;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.kafka.TestKafka;
import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.TestKafka.PersonEvent;
import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.kafka.util.KafkaUtil;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;
import reactor.test.StepVerifier;

import static inc.yukawa.chain.kafka.TestKafka.person;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DistributedStoreTest {

    /**
     * Two partitions let the two instances each own part of the keys, which the distributed paths
     * need.
     */
    private static final String TOPIC = TestKafka.topic("dist-persons", 2);
    private static final List<String> KEYS = List.of("1", "2", "3", "4", "5", "6");
    private static PersonStore first;
    private static PersonStore second;

    /** The decoder of the WebClient that the service hands in needs to know how to build a KeyValue. */
    abstract static class KeyValueMixIn {
        /**
         * Jackson cannot choose KeyValue's two-argument constructor on its own; the mix-in marks
         * it as the creator and binds the JSON fields key and value to its parameters.
         */
        @JsonCreator
        KeyValueMixIn(@JsonProperty("key") Object key, @JsonProperty("value") Object value) {
        }
    }

    static class PersonStore extends DistributedKafkaStoreReadDao<String, Person, String> {

        PersonStore(String servers, int port) throws Exception {
            // The WebClient decodes /find responses into KeyValue objects through the mix-in. The
            // key serializer is passed in so the DAO can ask the streams metadata which host holds
            // a given key.
            super(WebClient.builder()
                           .codecs(c -> c.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(
                                   new ObjectMapper().addMixIn(KeyValue.class, KeyValueMixIn.class))))
                           .build(), "dist-store", props(servers, port), Serdes.String().serializer());
            // Host and port must equal the advertised application server, so the DAO can tell its
            // own instance apart from the other one.
            setHost("localhost");
            setPort(port);
        }

        private static Properties props(String servers, int port) throws Exception {
            Properties props = TestKafka.streamsProps("dist");
            props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
            // This is the address the streams metadata reports for this instance, and other
            // instances call it to load or find remote keys.
            props.put(StreamsConfig.APPLICATION_SERVER_CONFIG, "localhost:" + port);
            return props;
        }

        @Override
        protected StreamsBuilder buildStreams() {
            StreamsBuilder builder = new StreamsBuilder();
            // Materializes the topic as a table under storeName, the same name the DAO later uses
            // to query the store and its metadata.
            builder.table(TOPIC, Consumed.with(Serdes.String(), KafkaUtil.getSerDes(Person.class, false)), Materialized.as(storeName));
            return builder;
        }

        @Override
        protected String loadPath() {
            return "/load";
        }

        @Override
        protected String findPath() {
            return "/find";
        }

        @Override
        public boolean matches(Person value, String name) {
            // Delegates to the string overload of matches, so find by name compares the person's
            // name with the filter.
            return matches(value.getName(), name);
        }
    }

    /** An instance as a service runs it: its store DAO, and the load and find paths it serves. */
    private static PersonStore instance() throws Exception {
        // The route handlers need the store, but the store needs the server's port. The reference
        // is filled after binding, and requests only read it once the store exists.
        AtomicReference<PersonStore> store = new AtomicReference<>();
        // Port 0 lets the OS pick a free port. The bound port is then read back and handed to the
        // store.
        int port = HttpServer.create().host("localhost").port(0).handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(
                RouterFunctions.route()
                               .GET("/load", r -> ServerResponse.ok().body(store.get().load(r.queryParam("id").orElseThrow()), Person.class))
                               .POST("/find", r -> r.bodyToMono(String.class).flatMap(f ->
                                       ServerResponse.ok().body(store.get().findLocalKeyValues(f), KeyValue.class)))
                               .build()))).bindNow().port();
        store.set(new PersonStore(TestKafka.servers(), port));
        // start launches the streams instance; the store can only answer queries after that.
        store.get().start();
        return store.get();
    }

    @BeforeAll
    static void start() throws Exception {
        // Keys 1 to 5 are named Ann and key 6 is named Bob, which the find assertions rely on.
        KEYS.forEach(k -> TestKafka.send(TOPIC, k, "{\"id\":\"" + k + "\",\"name\":\"" + (k.equals("6") ? "Bob" : "Ann") + "\"}"));
        first = instance();
        second = instance();
        // Waits until the six keys map to two distinct ports, meaning both instances own
        // partitions, and until a load succeeds. Exceptions are ignored while the instances are
        // still starting.
        await().atMost(Duration.ofSeconds(60)).ignoreExceptions().until(() -> KEYS.stream()
                .map(k -> first.metaService.streamsMetadataForStoreAndKey(first.storeName, k, first.keySerializer).getPort())
                .collect(Collectors.toSet()).size() == 2 && second.isRunning() && first.load("1").block() != null);
    }

    @AfterAll
    static void stop() {
        first.stop();
        second.stop();
    }

    @Test
    void loadsAndFindsAcrossInstancesAndRefusesAnUnheldKey() throws Exception {
        // Each instance must return every key, either from its local store or by calling the other
        // instance's /load path.
        for (String key : KEYS) {
            assertThat(first.load(key).block().getId()).isEqualTo(key);
            assertThat(second.load(key).block().getId()).isEqualTo(key);
        }
        // The filter is broadcast to both instances, so the result combines their local matches:
        // the five Ann records but not key 6.
        List<KeyValue<String, Person>> found = first.findKeyValues("Ann").collectList().block();
        assertThat(found).extracting(kv -> kv.key).containsExactlyInAnyOrder("1", "2", "3", "4", "5");
        assertThat(found).extracting(kv -> kv.value.getName()).containsOnly("Ann");

        int closedPort;
        // Opening and closing a server socket yields a port on which nothing listens. It serves
        // both as the broker address and as this instance's own address.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This instance can hold no partitions, and the test expects a load to fail with HTTP 503
        // rather than return empty.
        PersonStore unassigned = new PersonStore("localhost:" + closedPort, closedPort);
        unassigned.start();
        StepVerifier.create(unassigned.load("1"))
                    .expectErrorSatisfies(e -> assertThat(((WebClientResponseException) e).getStatusCode().value()).isEqualTo(503))
                    .verify();
        unassigned.stop();
    }

    @Test
    void findsOpenTheStoreIteratorOnSubscribeAndCloseItOnCancel() throws Exception {
        // hasNext always answers true, so the store would never run dry. Only take(1) can end the
        // flux, and cancelling it must close the iterator.
        KeyValueIterator<String, Person> all = mock(KeyValueIterator.class);
        when(all.hasNext()).thenReturn(true);
        when(all.next()).thenReturn(KeyValue.pair("1", person("1", "Ann", null)));
        ReadOnlyKeyValueStore<String, Person> store = mock(ReadOnlyKeyValueStore.class);
        when(store.all()).thenReturn(all);
        // Overriding getKeyValueStore lets findLocalKeyValues run against the mock without
        // starting streams.
        PersonStore distributed = new PersonStore(TestKafka.servers(), 0) {
            @Override
            protected ReadOnlyKeyValueStore<String, Person> getKeyValueStore() {
                return store;
            }
        };
        // A plain non-distributed DAO over the same mock. buildStreams returns null because it is
        // never started.
        KafkaStoreReadDao<String, Person, String> local = new KafkaStoreReadDao<>("local", new Properties()) {
            @Override
            protected StreamsBuilder buildStreams() {
                return null;
            }

            @Override
            public boolean matches(Person value, String name) {
                return true;
            }

            @Override
            protected ReadOnlyKeyValueStore<String, Person> getKeyValueStore() {
                return store;
            }
        };
        for (Flux<KeyValue<String, Person>> found : List.of(distributed.findLocalKeyValues("Ann"), local.findKeyValues("Ann"))) {
            // Building the flux must not touch the store; all() may only run once the flux is
            // subscribed.
            verify(store, never()).all();
            assertThat(found.take(1).collectList().block()).hasSize(1);
            verify(all).close();
            // Resets recorded calls so the next pass checks its own flux from a clean slate.
            clearInvocations(store, all);
        }
    }

    @Test
    void repoMetaEmitsTheHostsOfADistributedStoreOnly() {
        // A repo over a distributed store reports the hosts of both instances. A repo over a plain
        // MonoReadDao completes with no hosts at all.
        assertThat(new EventBasedRepo<String, Person, String, PersonEvent>(first, (k, e) -> Mono.just(e), PersonEvent::new) {
        }.meta().map(HostStoreInfo::getPort).collectList().block()).containsExactlyInAnyOrder(first.getPort(), second.getPort());
        MonoReadDao<String, Person, String> local = mock(MonoReadDao.class);
        StepVerifier.create(new EventBasedRepo<String, Person, String, PersonEvent>(local, (k, e) -> Mono.just(e), PersonEvent::new) {
        }.meta()).verifyComplete();
    }
}
