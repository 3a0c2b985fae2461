/*
 * Wires the example service as Spring beans. Writes go through an event-based repo to the
 * person-events topic, a Kafka Streams job gets both topics to fold events into the compacted
 * persons topic, and a second Streams job materializes persons as a store for reads. Each Streams
 * job gets its own application id from Streams.streamsProps, and both publish this instance's host
 * and port so other instances can reach its store through the WebClient. New ids come from a
 * ZooKeeper counter shared by all instances, persons.json can seed the persons topic, and a
 * reactive consumer logs each record on that topic.
 */
package inc.yukawa.chain.example;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.kafka.config.InitConfigBase;
import inc.yukawa.chain.kafka.config.KafkaAdminConfigBase;
import inc.yukawa.chain.kafka.config.KafkaStreamsConfigBase;
import inc.yukawa.chain.kafka.config.ReactiveKafkaConfigBase;
import inc.yukawa.chain.kafka.consumer.SkipOnErrorReactiveConsumer;
import inc.yukawa.chain.kafka.dao.mono.KafkaAsyncWriteDao;
import inc.yukawa.chain.kafka.event.BaseEventHandler;
import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.kafka.event.KafkaEventHandlerStream;
import inc.yukawa.chain.kafka.sequence.KeySequence;
import inc.yukawa.chain.kafka.util.KafkaUtil;

import java.util.List;
import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsConfig;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.kafka.receiver.ReceiverOptions;

/**
 * An example service: persons kept as events, folded into a state topic and read from its store.
 */
@SpringBootApplication
public class PersonApplication {

    /**
     * PERSONS names the compacted state topic, the seed config and its target topic; PERSON_EVENTS
     * receives the repo's writes.
     */
    static final String PERSONS = "persons";
    static final String PERSON_EVENTS = "person-events";

    public static void main(String[] args) {
        SpringApplication.run(PersonApplication.class, args);
    }

    @Configuration
    static class Topics extends KafkaAdminConfigBase {
        @Bean
        NewTopic persons() {
            // Compacted, so Kafka keeps at least the latest value for each person key.
            return initCompactTopic(PERSONS);
        }

        @Bean
        NewTopic personEvents() {
            // The event topic uses delete cleanup, as ConfigTest checks, so events are dropped by
            // retention rather than compacted by key.
            return initEventTopic(PERSON_EVENTS);
        }
    }

    @Configuration
    static class Streams extends KafkaStreamsConfigBase {
        /** Each streams DAO gets its own application id; each instance names itself by its hostInfo. */
        Properties streamsProps(String name, HostStoreInfo hostInfo) {
            Properties props = baseStreamsProps();
            // A distinct id keeps the two jobs in separate consumer groups with separate state,
            // e.g. appId "example" gives "example-events" and "example-store".
            props.put(StreamsConfig.APPLICATION_ID_CONFIG, appId + "-" + name);
            // application.server is what other instances see in the store metadata, so this host
            // and port must be reachable from them.
            props.put(StreamsConfig.APPLICATION_SERVER_CONFIG, hostInfo.getHost() + ":" + hostInfo.getPort());
            return props;
        }
    }

    @Configuration
    static class Reactive extends ReactiveKafkaConfigBase {
        @Bean
        ReceiverOptions<String, Person> personReceiverOptions(KafkaProperties kafkaProps, ObjectMapper mapper) {
            // Values are read as Person JSON with the shared mapper; ConfigTest shows that a
            // record holding bad JSON arrives with a null value rather than failing the stream.
            return jsonReceiverOptions(kafkaProps, Person.class, mapper);
        }
    }

    /** Lets the WebClient build Kafka's KeyValue, which the other instances' finds return. */
    abstract static class KeyValueMixIn {
        @JsonCreator
        KeyValueMixIn(@JsonProperty("key") Object key, @JsonProperty("value") Object value) {
        }
    }

    @Bean
    WebClient webClient(ObjectMapper mapper) {
        // copy() keeps the mix-in off the application's shared mapper, so only this WebClient's
        // decoder learns to build KeyValue through the two-argument creator.
        return WebClient.builder().codecs(c -> c.defaultCodecs().jackson2JsonDecoder(
                new Jackson2JsonDecoder(mapper.copy().addMixIn(KeyValue.class, KeyValueMixIn.class)))).build();
    }

    @Bean
    KafkaEventHandlerStream<String, Person, Person.Event> personEventStream(Streams streams, HostStoreInfo hostInfo, ObjectMapper mapper,
                                                                            NewTopic persons, NewTopic personEvents) {
        // The job is given the String key serde, JSON serdes for Person and Person.Event over the
        // shared mapper, and a BaseEventHandler.
        return new KafkaEventHandlerStream<>(streams.streamsProps("events", hostInfo), persons, personEvents, Serdes.String(),
                KafkaUtil.getSerDes(Person.class, mapper), KafkaUtil.getSerDes(Person.Event.class, mapper), new BaseEventHandler<>()) {
        };
    }

    @Bean
    PersonStore personStore(WebClient webClient, Streams streams, HostStoreInfo hostInfo, ObjectMapper mapper) {
        // The store job uses the "store" suffix, so its state and group stay apart from the events
        // job.
        return new PersonStore(webClient, streams.streamsProps("store", hostInfo), mapper);
    }

    /**
     * Reads go to PersonStore; writes become events sent to person-events through the JSON
     * producer template, with Person.Event::new building each event and the Mono::empty supplier
     * yielding no user.
     */
    @Bean
    EventBasedRepo<String, Person, Person.Filter, Person.Event> personRepo(PersonStore store,
            @Qualifier("chain.jsonReactiveKafkaProducerTemplate") ReactiveKafkaProducerTemplate<String, Object> template) {
        // No sign-in here, so every change is stamped "anonymous".
        return new EventBasedRepo<>(store, new KafkaAsyncWriteDao<>(template, PERSON_EVENTS), Person.Event::new, Mono::empty) {
        };
    }

    @Bean(destroyMethod = "close")
    CuratorFramework zooKeeper(@Value("${zookeeper.connect}") String connect) {
        // ExponentialBackoffRetry(200, 3) starts at a 200 ms sleep and retries at most 3 times per
        // ZooKeeper operation.
        CuratorFramework client = CuratorFrameworkFactory.newClient(connect, new ExponentialBackoffRetry(200, 3));
        // A Curator client must be started before use; Spring calls close on shutdown through
        // destroyMethod.
        client.start();
        return client;
    }

    @Bean
    KeySequence personIds(CuratorFramework zooKeeper) {
        // The counter lives in ZooKeeper at /example/person-id and is updated atomically, so every
        // instance draws from the same sequence.
        return new KeySequence(new DistributedAtomicLong(zooKeeper, "/example/person-id", new ExponentialBackoffRetry(200, 3)), "p", "");
    }

    @Bean
    InitConfigBase<Person> personInit(ObjectMapper mapper,
            @Qualifier("chain.jsonReactiveKafkaProducerTemplate") ReactiveKafkaProducerTemplate<String, Object> template) {
        // The first PERSONS is the config name that the /init endpoints match, and the last is the
        // topic the parsed persons are sent to.
        return new InitConfigBase<>(PERSONS, new ClassPathResource("persons.json"), mapper, template, PERSONS) {
            @Override
            protected TypeReference<List<Person>> typeRef() {
                // The anonymous TypeReference carries List<Person>, so Jackson builds Person
                // objects rather than maps.
                return new TypeReference<>() {
                };
            }
        };
    }

    @Bean
    SkipOnErrorReactiveConsumer<String, Person> personLog(ReceiverOptions<String, Person> personReceiverOptions) {
        return new SkipOnErrorReactiveConsumer<>(personReceiverOptions, PERSONS) {
            @Override
            protected Mono<Void> onRecord(ConsumerRecord<String, Person> r) {
                // fromRunnable defers the log line until the consumer subscribes to the returned
                // Mono.
                return Mono.fromRunnable(() -> log.info("[{}] person changed: {}", r.key(), r.value().getName()));
            }
        };
    }
}
