/*
 * Exercises the reactive Kafka consumers against a test broker, checking how each kind handles
 * records that fail. Each end-to-end test fills a one-partition topic with numbered JSON records
 * and starts a consumer. The consumer's onRecord passes each record to a shared Handled recorder.
 * The test then waits for the last key and checks which keys were handled and how often each was
 * tried. The last test never starts a consumer and only checks how the retry filters classify
 * exceptions.
 */
package inc.yukawa.chain.kafka.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.config.ReactiveKafkaConfigBase;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.kafka.receiver.ReceiverOptions;

import static inc.yukawa.chain.kafka.TestKafka.kafkaProperties;
import static inc.yukawa.chain.kafka.TestKafka.send;
import static inc.yukawa.chain.kafka.TestKafka.topic;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class ReactiveConsumerTest {

    /** Records the handled keys; a person named "fail" fails as often as failures says. */
    static final class Handled {
        /**
         * Keys of records handled without error, in arrival order. A copy-on-write list is used
         * because the consumer thread writes to it while the test thread polls it.
         */
        final List<String> keys = new CopyOnWriteArrayList<>();
        /**
         * Attempt count per key, raised on every call to handle, including calls that go on to
         * succeed.
         */
        final Map<String, Integer> attempts = new ConcurrentHashMap<>();

        /**
         * The merge runs before the name check, so every attempt is counted whatever the name.
         * With failures = 2, a record named fail throws on attempts 1 and 2 and is recorded on
         * attempt 3. With Integer.MAX_VALUE it throws on every attempt.
         */
        Mono<Void> handle(ConsumerRecord<String, Person> r, int failures) {
            return Mono.fromRunnable(() -> {
                if (attempts.merge(r.key(), 1, Integer::sum) <= failures && "fail".equals(r.value().getName())) {
                    throw new IllegalStateException("failing " + r.key());
                }
                keys.add(r.key());
            });
        }
    }

    /** Receiver options as a service's config subclass gives them. */
    static class Config extends ReactiveKafkaConfigBase {
        /**
         * Builds the options through the same protected helper a service config would call, so the
         * JSON value deserializer is set up exactly as in production.
         */
        ReceiverOptions<String, Person> persons(String group) {
            return jsonReceiverOptions(kafkaProperties(group), Person.class, new ObjectMapper());
        }
    }

    private static ReceiverOptions<String, Person> options(String group) {
        return new Config().persons(group);
    }

    /**
     * Creates a one-partition topic and sends the values in order under keys "1", "2", and so on.
     * One partition keeps the arrival order equal to the send order, which the containsExactly
     * assertions depend on.
     */
    private static String topicWith(String name, String... values) {
        String topic = topic(name, 1);
        for (int i = 0; i < values.length; i++) {
            send(topic, String.valueOf(i + 1), values[i]);
        }
        return topic;
    }

    @Test
    void skipOnErrorConsumerSkipsBadAndFailingRecordsInOrder() {
        // Key 2 holds malformed JSON that cannot be deserialized, and key 3 always throws.
        String topic = topicWith("consumer-skip", "{\"name\":\"Ann\"}", "{bad", "{\"name\":\"fail\"}", "{\"name\":\"Bob\"}");
        Handled handled = new Handled();
        SkipOnErrorReactiveConsumer<String, Person> consumer = new SkipOnErrorReactiveConsumer<>(options("skip"), topic) {
            @Override
            protected Mono<Void> onRecord(ConsumerRecord<String, Person> r) {
                return handled.handle(r, Integer.MAX_VALUE);
            }
        };
        // With one retry attempt, the always-failing key 3 is tried twice and then skipped rather
        // than stopping the stream.
        consumer.setRetryableExceptions(List.of(IllegalStateException.class));
        consumer.setRetryAttempts(1);
        consumer.doOnStartup();
        // Key 4 is sent last, so once it is handled, every earlier record has either been handled
        // or skipped.
        await().atMost(Duration.ofSeconds(30)).until(() -> handled.keys.contains("4"));
        assertThat(handled.keys).containsExactly("1", "4");
        // Key 2 never reaches onRecord, because its value fails to deserialize, so it has no
        // attempt entry at all.
        assertThat(handled.attempts).containsEntry("3", 2).doesNotContainKey("2");
    }

    @Test
    void foreverRetryConsumerRetriesUntilTheRecordSucceeds() {
        // Key 1 fails twice before succeeding, so key 2 can only be handled after the consumer has
        // retried past key 1.
        String topic = topicWith("consumer-forever", "{\"name\":\"fail\"}", "{\"name\":\"Bob\"}");
        Handled handled = new Handled();
        new ForeverRetryReactiveConsumer<String, Person>(options("forever"), topic) {
            @Override
            protected Mono<Void> onRecord(ConsumerRecord<String, Person> r) {
                return handled.handle(r, 2);
            }
        }.doOnStartup();
        await().atMost(Duration.ofSeconds(30)).until(() -> handled.keys.contains("2"));
        assertThat(handled.keys).containsExactly("1", "2");
        // Two failures plus the successful third call give 3 attempts for key 1.
        assertThat(handled.attempts).containsEntry("1", 3);
    }

    @Test
    void retryFiltersPreferForeverAndRetryOnlyListedErrors() {
        // This consumer is never started, so the topic name is never used and onRecord only needs
        // to satisfy the abstract contract.
        ReactiveConsumer<String, Person> consumer = new ReactiveConsumer<>(options("filters"), "consumer-filters") {
            @Override
            protected Mono<Void> onRecord(ConsumerRecord<String, Person> r) {
                return Mono.empty();
            }
        };
        // IllegalStateException is listed for both kinds of retry, to show which list wins.
        consumer.setForeverRetryableExceptions(List.of(IllegalStateException.class));
        consumer.setRetryableExceptions(List.of(IllegalStateException.class, IOException.class));
        assertThat(consumer.foreverRetryFilter().test(new IllegalStateException())).isTrue();
        // The test expects retryFilter to reject IllegalStateException because the forever list
        // already claims it, even though the plain retry list names it too.
        assertThat(consumer.retryFilter().test(new IllegalStateException())).isFalse();
        assertThat(consumer.retryFilter().test(new IOException())).isTrue();
        // IllegalArgumentException is in neither list, so neither filter accepts it and such an
        // error is not retried.
        assertThat(consumer.foreverRetryFilter().or(consumer.retryFilter()).test(new IllegalArgumentException())).isFalse();
    }
}
