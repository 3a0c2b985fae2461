/*
 * Integration tests of the Kafka configuration bases against the shared embedded broker. They
 * cover topic beans built from properties, JSON producing, the serde's trusted-package check,
 * Streams properties and host info, typed reactive receiving that survives bad JSON, and the event
 * producer's default and channel topics. Tests that need Spring run a small context through one
 * runner with fixed property values. Each test uses its own topic names, so tests sharing the
 * broker don't read each other's records.
 */
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.TestKafka.PersonEvent;
import inc.yukawa.chain.kafka.event.KafkaEventProducer;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.kafka.support.serializer.JsonSerializer;

import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverRecord;

import static inc.yukawa.chain.kafka.TestKafka.event;
import static inc.yukawa.chain.kafka.TestKafka.kafkaProperties;
import static inc.yukawa.chain.kafka.TestKafka.person;
import static inc.yukawa.chain.kafka.TestKafka.read;
import static inc.yukawa.chain.kafka.TestKafka.send;
import static inc.yukawa.chain.kafka.TestKafka.servers;
import static inc.yukawa.chain.kafka.TestKafka.topic;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ConfigTest {

    @Configuration
    static class Topics extends KafkaAdminConfigBase {
        @Bean
        NewTopic plain() {
            return initTopic("plain");
        }

        @Bean
        NewTopic compacted() {
            return initCompactTopic("compacted");
        }

        @Bean
        NewTopic events() {
            return initEventTopic("events");
        }
    }

    @Configuration
    static class Streams extends KafkaStreamsConfigBase {
    }

    /**
     * partitions=3 and replication=2 apply to every topic bean; context-path, host and port make
     * up the HostStoreInfo checked below.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withPropertyValues("spring.kafka.bootstrap-servers=" + servers(), "spring.kafka.streams.application-id=app",
                    "server.servlet.context-path=/ctx", "server.host=localhost", "server.port=8081",
                    "chain.kafka.topic.partitions=3", "chain.kafka.topic.replication=2");

    @Test
    void adminConfigBuildsTopicsFromProperties() {
        runner.withUserConfiguration(Topics.class).run(ctx -> {
            // Checks all three beans, so each init method must use the configured counts.
            assertThat(ctx.getBeansOfType(NewTopic.class).values()).allSatisfy(t -> {
                assertThat(t.numPartitions()).isEqualTo(3);
                assertThat(t.replicationFactor()).isEqualTo((short) 2);
            });
            // initTopic sets no configs at all, so configs() is null rather than an empty map.
            assertThat(ctx.getBean("plain", NewTopic.class).configs()).isNull();
            assertThat(ctx.getBean("compacted", NewTopic.class).configs()).containsEntry("cleanup.policy", "compact");
            assertThat(ctx.getBean("events", NewTopic.class).configs()).containsEntry("cleanup.policy", "delete");
        });
    }

    @Test
    void producerSetupSendsJsonAndSerdesTrustTheClassPackage() {
        String topic = topic("config-template", 1);
        runner.withUserConfiguration(Streams.class).run(ctx -> {
            Streams config = ctx.getBean(Streams.class);
            // sendDefault writes to the topic given as the template's default; get() blocks until
            // the send completes.
            config.kafkaTemplate(new StringSerializer(), new JsonSerializer<>(config.objectMapper()), topic)
                  .sendDefault("1", person("1", "Ann", null)).get();
            // Null orgId and tags are absent, so the mapper from objectMapper() leaves out null
            // fields.
            assertThat(read(topic, 1)).containsExactly("1={\"id\":\"1\",\"name\":\"Ann\"}");
        });

        // A round trip through the serde must give back a Person equal field by field, tags list
        // included.
        Serde<Person> serde = KafkaUtil.getSerDes(Person.class, false);
        Person ann = person("1", "Ann", "org", "a");
        RecordHeaders headers = new RecordHeaders();
        assertThat(serde.deserializer().deserialize("t", headers, serde.serializer().serialize("t", headers, ann)))
                .usingRecursiveComparison().isEqualTo(ann);
        // A plain JsonSerde adds type headers naming Change; the Person serde refuses that type
        // because its package is not trusted, and the error says so.
        Serde<Object> any = new JsonSerde<>();
        RecordHeaders foreign = new RecordHeaders();
        byte[] change = any.serializer().serialize("t", foreign, new Change("x", new Date()));
        assertThatThrownBy(() -> serde.deserializer().deserialize("t", foreign, change)).hasMessageContaining("trusted packages");
    }

    @Test
    void streamsSetupGivesPropsAndHostAndWaitsForAStore() {
        runner.withUserConfiguration(Streams.class).run(ctx -> {
            Properties props = ctx.getBean(Streams.class).baseStreamsProps();
            // earliest lets a new Streams app read topics from the start; keys default to String
            // and values to JSON.
            assertThat(props).containsEntry("application.id", "app").containsEntry("auto.offset.reset", "earliest")
                             .containsEntry("default.value.serde", JsonSerde.class)
                             .containsEntry("default.key.serde", Serdes.StringSerde.class);
            // Host and port come from server.host and server.port, ctxp from the servlet context
            // path.
            assertThat(ctx.getBean(HostStoreInfo.class)).extracting(HostStoreInfo::getHost, HostStoreInfo::getPort, HostStoreInfo::getCtxp)
                                                       .containsExactly("localhost", 8081, "/ctx");
            // Without a context-path property, ctxp is empty rather than null.
            new ApplicationContextRunner().withPropertyValues("spring.kafka.streams.application-id=app").withUserConfiguration(Streams.class)
                                          .run(plain -> assertThat(plain.getBean(HostStoreInfo.class).getCtxp()).isEmpty());
            StreamsBuilder builder = new StreamsBuilder();
            builder.table("config-table", Materialized.as("config-store"));
            // The instance is never started, so the store never becomes queryable and the wait
            // gives up with InvalidStateStoreException; try-with-resources closes the instance.
            try (KafkaStreams streams = new KafkaStreams(builder.build(), props)) {
                assertThatThrownBy(() -> StreamUtil.waitUntilStoreIsQueryable("config-store", QueryableStoreTypes.keyValueStore(), streams, 100))
                        .isInstanceOf(InvalidStateStoreException.class);
            }
        });
    }

    @Test
    void typedReceiverOptionsGiveTypedValuesAndNullForBadJson() {
        String topic = topic("config-receive", 1);
        // One valid Person record, then one that is not JSON at all.
        send(topic, "1", "{\"id\":\"1\",\"name\":\"Ann\"}");
        send(topic, "2", "{not json");
        ObjectMapper mapper = new ObjectMapper();
        // The anonymous subclass lets the test use the config base without Spring; take(2) ends
        // the flux after both records and block waits for them.
        List<ReceiverRecord<String, Person>> records = KafkaReceiver.create(new ReactiveKafkaConfigBase() {
        }.jsonReceiverOptions(kafkaProperties("config-receive"), Person.class, mapper).subscription(List.of(topic)))
                .receive().take(2).collectList().block();
        assertThat(records.get(0).value().getName()).isEqualTo("Ann");
        // The bad record arrives with a null value instead of an error, so receiving goes on.
        assertThat(records.get(1).value()).isNull();
    }

    @Test
    void eventProducerSendsToTheDefaultTopicAndToAChannel() {
        String defaultTopic = topic("config-events", 1);
        String channel = topic("config-channel", 1);
        runner.withUserConfiguration(Streams.class).run(ctx -> {
            Streams config = ctx.getBean(Streams.class);
            KafkaEventProducer<String, Person> producer = new KafkaEventProducer<>(
                    config.kafkaTemplate(new StringSerializer(), new JsonSerializer<>(config.objectMapper()), defaultTopic));
            PersonEvent created = event("CREATE", person("1", "Ann", null));
            // Without key or topic the event goes to the template's default topic with a null key;
            // the second form sets key "1" and the channel topic.
            producer.fireAndForget(created);
            producer.fireAndForget(created, "1", channel);
            // read prints the null key as "null"; the event's JSON has its name first, then the
            // payload.
            assertThat(read(defaultTopic, 1)).containsExactly("null={\"name\":\"CREATE\",\"payload\":{\"id\":\"1\",\"name\":\"Ann\"}}");
            assertThat(read(channel, 1)).containsExactly("1={\"name\":\"CREATE\",\"payload\":{\"id\":\"1\",\"name\":\"Ann\"}}");
        });
    }
}
