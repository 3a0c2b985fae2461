/*
 * Test helpers around one embedded ZooKeeper-backed Kafka broker: creating topics, sending raw
 * JSON strings, reading a topic back as key=value strings, and building client and streams
 * properties that point at the broker. Person and PersonEvent are the types the tests serialize,
 * with the same fields as the example's Person. The broker starts the first time any helper
 * reaches servers() or topic(), and nothing here stops it, so it runs until the JVM exits.
 */
package inc.yukawa.chain.kafka;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * One embedded broker shared by the tests of this JVM, with the domain types they use.
 */
public final class TestKafka {

    /** Started on first use, so that tests without Kafka do not start it. */
    private static final class Broker {
        /**
         * Holder-class idiom: the JVM initializes Broker only when BROKER is first read, so the
         * broker starts lazily and at most once.
         */
        static final EmbeddedKafkaBroker BROKER = new EmbeddedKafkaZKBroker(1);

        static {
            // afterPropertiesSet starts the broker.
            BROKER.afterPropertiesSet();
        }
    }

    public static String servers() {
        return Broker.BROKER.getBrokersAsString();
    }

    public static String topic(String name, int partitions) {
        // Replication factor 1 because the cluster has only one broker.
        Broker.BROKER.addTopics(new NewTopic(name, partitions, (short) 1));
        // Returns the name so a test can create a topic and keep its name in one line.
        return name;
    }

    public static void send(String topic, String key, String json) {
        // A fresh producer per call; get() blocks until the broker acknowledges, so the record is
        // written when send returns.
        try (var producer = new KafkaProducer<>(KafkaUtil.producerProps(servers(), null), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, key, json)).get();
        } catch (Exception e) {
            // Checked failures, interruption included, are wrapped so tests need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the records of a topic from its start, up to count of them. */
    public static List<String> read(String topic, int count) {
        Map<String, Object> config = KafkaUtil.consumerConfig(servers(), topic + "-reader", false);
        // A new group with earliest starts at the beginning of the topic rather than its end.
        config.put("auto.offset.reset", "earliest");
        try (var consumer = new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            // getRecords polls until count records arrive or 20 seconds pass, then each record
            // becomes key=value, with a null key printed as "null".
            ConsumerRecords<String, String> records = KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(20), count);
            var all = new ArrayList<String>();
            records.forEach(r -> all.add(r.key() + "=" + r.value()));
            return all;
        }
    }

    public static KafkaProperties kafkaProperties(String groupId) {
        KafkaProperties properties = new KafkaProperties();
        properties.setBootstrapServers(List.of(servers()));
        properties.getConsumer().setGroupId(groupId);
        properties.getConsumer().setAutoOffsetReset("earliest");
        return properties;
    }

    public static Properties streamsProps(String appId) throws Exception {
        // Each call makes a fresh temp state directory, so stores of different tests don't share
        // files.
        return StreamUtil.baseStreamsProps(servers(), Files.createTempDirectory(appId).toString(), appId, "at_least_once");
    }

    public static Person person(String id, String name, String orgId, String... tags) {
        Person person = new Person();
        person.setId(id);
        person.setName(name);
        person.setOrgId(orgId);
        // No tags gives null rather than an empty list, so the tests' mapper leaves tags out of
        // the JSON; given tags go into a mutable ArrayList.
        person.setTags(tags.length == 0 ? null : new ArrayList<>(List.of(tags)));
        return person;
    }

    public static PersonEvent event(String name, Person payload) {
        PersonEvent event = new PersonEvent();
        event.setName(name);
        event.setPayload(payload);
        return event;
    }

    public static class PersonEvent extends ChainEventBean<Person> {
    }

    /**
     * Same shape as the example's Person; the tests expect its JSON fields in the order id, name,
     * orgId.
     */
    public static class Person implements Keyed<String>, Changed, Created, Organized {
        private String id;
        private String name;
        private String orgId;
        private List<String> tags;
        private Change change;
        private Change created;

        @Override
        public String key() {
            return id;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        @Override
        public String getOrgId() { return orgId; }
        public void setOrgId(String orgId) { this.orgId = orgId; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        @Override
        public Change getChange() { return change; }
        @Override
        public void setChange(Change change) { this.change = change; }
        @Override
        public Change getCreated() { return created; }
        @Override
        public void setCreated(Change created) { this.created = created; }
    }
}
