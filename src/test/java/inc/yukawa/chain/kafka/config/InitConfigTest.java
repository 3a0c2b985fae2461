/*
 * Tests that InitConfigBase reads a JSON array resource, passes each item through enhance and
 * sends it to its topic keyed by the item's key. They also test that InitConfigRestBase lists
 * configs by name and runs one or all of them. Both tests share one mapper and one reactive
 * template built from the config bases without a Spring context.
 */
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.rest.InitConfigRestBase;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

import static inc.yukawa.chain.kafka.TestKafka.kafkaProperties;
import static inc.yukawa.chain.kafka.TestKafka.read;
import static inc.yukawa.chain.kafka.TestKafka.topic;
import static org.assertj.core.api.Assertions.assertThat;

class InitConfigTest {

    /**
     * Two persons, so each seeding run calls enhance twice and sends two records.
     */
    private static final String SEED = "[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bob\"}]";
    /**
     * The config bases are made as anonymous subclasses to use their mapper and template factories
     * directly.
     */
    private static final ObjectMapper MAPPER = new KafkaConfigBase() {
    }.objectMapper();
    private static final ReactiveKafkaProducerTemplate<String, Object> TEMPLATE = new ReactiveKafkaConfigBase() {
    }.jsonReactiveKafkaProducerTemplate(kafkaProperties("init"), MAPPER);

    static class PersonInit extends InitConfigBase<Person> {
        /**
         * Keys of every person passed to enhance, in order, showing which configs ran and how
         * often.
         */
        final List<String> seeded = new ArrayList<>();

        PersonInit(String name, Resource data, String topic) {
            super(name, data, MAPPER, TEMPLATE, topic);
        }

        @Override
        protected TypeReference<List<Person>> typeRef() {
            return new TypeReference<>() {
            };
        }

        @Override
        protected void enhance(Person person) {
            // enhance runs before each item is sent, so this orgId shows up in the topic's JSON;
            // name is the config's name from the base class.
            person.setOrgId("org-" + name);
            seeded.add(person.key());
        }
    }

    @Test
    void seedsATopicFromAJsonResourceInAJar() throws Exception {
        // The resource is packed into a jar, so seeding is tested reading it as a jar entry rather
        // than a plain file.
        Path jar = Files.createTempDirectory("seed").resolve("seed.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new JarEntry("seed/persons.json"));
            out.write(SEED.getBytes(StandardCharsets.UTF_8));
        }
        // With a null parent, the loader sees only the jar, so the resource can't come from the
        // test classpath.
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null);
        String topic = topic("init-persons", 1);

        new PersonInit("persons", new ClassPathResource("seed/persons.json", loader), topic).doInit();

        // Keys come from each person's key() and values carry the orgId set by enhance, in the
        // file's order.
        assertThat(read(topic, 2)).containsExactly(
                "1={\"id\":\"1\",\"name\":\"Ann\",\"orgId\":\"org-persons\"}",
                "2={\"id\":\"2\",\"name\":\"Bob\",\"orgId\":\"org-persons\"}");
    }

    @Test
    void restBaseListsAndRunsConfigsByNameAndAll() {
        // ByteArrayResource hands out a new stream on each read, so both configs can read it on
        // both runs.
        Resource data = new ByteArrayResource(SEED.getBytes(StandardCharsets.UTF_8));
        String topic = topic("init-rest", 1);
        PersonInit first = new PersonInit("first", data, topic);
        PersonInit second = new PersonInit("second", data, topic);
        InitConfigRestBase rest = new InitConfigRestBase(List.of(first, second)) {
        };

        assertThat(rest.listConfigs()).containsExactly("first", "second");
        // Names match regardless of case: "SECOND" finds the config named "second".
        rest.initByName("SECOND");
        assertThat(first.seeded).isEmpty();
        assertThat(second.seeded).containsExactly("1", "2");
        // initAll runs every config, so second's list now holds the keys of two runs.
        rest.initAll();
        assertThat(first.seeded).containsExactly("1", "2");
        assertThat(second.seeded).containsExactly("1", "2", "1", "2");
    }
}
