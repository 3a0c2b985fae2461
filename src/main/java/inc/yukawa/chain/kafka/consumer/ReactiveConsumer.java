/*
 * Consumes Kafka records reactively, hands each usable record to the subclass's onRecord, and
 * retries failures in two tiers. On ApplicationReadyEvent, doOnStartup subscribes to flux(). That
 * pipeline receives poll batches with auto-acknowledgement, moves them onto one daemon thread
 * named after the subclass, and processes batches one after another. If the whole pipeline errors,
 * it resubscribes with backoff. Inside a batch, onRecords skips records with a null value or key
 * and passes the rest one at a time to onSingleRecord. There, errors matching
 * foreverRetryableExceptions are retried without limit, and errors matching only
 * retryableExceptions are retried retryAttempts times.
 */
package inc.yukawa.chain.kafka.consumer;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.log.LogAccessor;
import org.springframework.kafka.support.serializer.DeserializationException;
import org.springframework.kafka.support.serializer.SerializationUtils;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverOptions;
import reactor.util.retry.Retry;

/**
 * Kafka Reactive Consumer
 */
public abstract class ReactiveConsumer<K, V> {

    protected final Logger log = LoggerFactory.getLogger(ReactiveConsumer.class);

    protected final KafkaReceiver<K, V> receiver;
    /**
     * getClass() is the runtime subclass, so each concrete consumer gets its own thread name. The
     * true flag makes the thread a daemon.
     */
    protected final Scheduler scheduler = Schedulers.newSingle(getClass().getSimpleName(), true);
    /**
     * Both lists start empty, so by default no error matches either retry tier. onRecord's error
     * then leaves onSingleRecord, fails the batch and reaches the retry in flux().
     */
    protected List<Class<? extends Throwable>> foreverRetryableExceptions = new ArrayList<>();
    protected List<Class<? extends Throwable>> retryableExceptions = new ArrayList<>();
    /**
     * Spring injects the property when it manages the bean; the initializer covers instances built
     * outside it. retry() reads this value for every record, so setRetryAttempts affects later
     * records.
     */
    @Value("${chain.kafka.reactiveConsumer.retryAttempts:3}")
    protected long retryAttempts = 3;
    /**
     * Created lazily by getLogAccessor.
     */
    protected LogAccessor logAccessor;

    public ReactiveConsumer(ReceiverOptions<K, V> receiverOptions) {
        receiver = KafkaReceiver.create(receiverOptions);
        // Either a non-empty topic list or a subscription pattern satisfies the check; otherwise
        // Assert throws IllegalArgumentException.
        boolean hasSubscription = receiverOptions.subscriptionTopics() != null && !receiverOptions.subscriptionTopics().isEmpty()
                                    || receiverOptions.subscriptionPattern() != null;
        Assert.isTrue(hasSubscription, "receiverOptions should have topic specified");
    }

    public ReactiveConsumer(ReceiverOptions<K, V> receiverOptions, NewTopic topic) {
        this(receiverOptions, topic.name());
    }

    public ReactiveConsumer(ReceiverOptions<K, V> receiverOptions, String topic) {
        // List.of rejects a null topic with a NullPointerException.
        this(receiverOptions.subscription(List.of(topic)));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void doOnStartup() {
        // Processing starts only after the Spring context has published its ready event.
        flux().subscribe();
    }

    protected Flux<Void> flux() {
        // concatMap waits for one batch's Mono to complete before starting the next, so order is
        // kept and a retrying record stalls later batches. The outer retry waits roughly 2, 4, 8
        // and 16 s, then at most 30 s, with jitter, and never gives up.
        return receiver.receiveAutoAck()
                       .publishOn(scheduler)
                       .concatMap(this::onRecords)
                       .retryWhen(Retry.backoff(Long.MAX_VALUE, Duration.of(2, ChronoUnit.SECONDS))
                                       .maxBackoff(Duration.of(30, ChronoUnit.SECONDS)));
    }

    protected Mono<Void> onRecords(Flux<ConsumerRecord<K, V>> records) {
        // Records within a batch are also handled strictly in order. A record under retry holds
        // back the rest of its batch.
        return records.concatMap(r -> {
                          log.trace("[{}@{}[p{}]] onRecord: {}", r.key(), r.topic(), r.partition(), r.value());
                          // records that failed deserialization arrive with a null value or key
                          if (r.value() == null) {
                              // Any record with a null value is skipped, including one whose value
                              // is legitimately null. The value is checked first, so a record with
                              // both key and value null is logged as a value error.
                              DeserializationException e = SerializationUtils.getExceptionFromHeader(r, "springDeserializerExceptionValue", getLogAccessor());
                              log.warn("Skipping invalid record (value deserialization error): {}", r, e);
                              return Mono.empty();
                          }
                          // Records sent without a key are skipped here as well.
                          if (r.key() == null) {
                              DeserializationException e = SerializationUtils.getExceptionFromHeader(r, "springDeserializerExceptionKey", getLogAccessor());
                              log.warn("Skipping invalid record (key deserialization error): {}", r, e);
                              return Mono.empty();
                          }
                          return onSingleRecord(r);
                      })
                      .then();
    }

    protected Mono<Void> onSingleRecord(ConsumerRecord<K, V> r) {
        // doOnError sits inside both retries, so it logs every failed attempt, not only the last.
        // The inner foreverRetry passes non-matching errors on unchanged to the outer retry().
        // Each outer resubscription restarts the inner chain, which in turn resubscribes onRecord.
        return onRecord(r)
                .doOnError(e -> log.info("[{}@{}[p{}]] record processing error: {} because of error", r.key(), r.topic(), r.partition(), r.value(), e))
                .retryWhen(foreverRetry())
                .retryWhen(retry());
    }

    protected Retry foreverRetry() {
        return Retry.backoff(Long.MAX_VALUE, Duration.of(2, ChronoUnit.SECONDS))
                .maxBackoff(Duration.of(30, ChronoUnit.SECONDS))
                .filter(foreverRetryFilter())
                .doBeforeRetry(retrySignal -> log.info("Retry #{}: Cause: {}", retrySignal.totalRetriesInARow(), retrySignal.failure().getMessage()));
    }

    protected Retry retry() {
        // With retryAttempts 3, onRecord runs at most four times, waiting about 2, 4 and 8 s
        // between runs. After that the spec emits an exhaustion error wrapping the last failure.
        return Retry.backoff(retryAttempts, Duration.of(2, ChronoUnit.SECONDS))
                .maxBackoff(Duration.of(30, ChronoUnit.SECONDS))
                .filter(retryFilter())
                .doBeforeRetry(retrySignal -> log.info("Retry #{}: Cause: {}", retrySignal.totalRetriesInARow(), retrySignal.failure().getMessage()));
    }

    protected Predicate<Throwable> foreverRetryFilter() {
        // isInstance matches subclasses too, so listing RuntimeException covers every unchecked
        // exception.
        return th -> getForeverRetryableExceptions().stream().anyMatch(e -> e.isInstance(th));
    }

    protected Predicate<Throwable> retryFilter() {
        // The negation keeps the tiers exclusive: a class listed in both lists is retried only by
        // the forever tier.
        return foreverRetryFilter().negate()
                                   .and(th -> getRetryableExceptions().stream()
                                                        .anyMatch(e -> e.isInstance(th)));
    }

    /**
     * Errors signalled by the returned Mono drive both retry tiers, and each retry resubscribes to
     * it.
     */
    protected abstract Mono<Void> onRecord(ConsumerRecord<K, V> r);

    protected List<Class<? extends Throwable>> getForeverRetryableExceptions() {
        return foreverRetryableExceptions;
    }

    protected List<Class<? extends Throwable>> getRetryableExceptions() {
        return retryableExceptions;
    }

    /**
     * Replaces the list reference. The filters read it through the getter on every check, so the
     * change applies from the next error on.
     */
    public void setForeverRetryableExceptions(List<Class<? extends Throwable>> foreverRetryableExceptions) {
        this.foreverRetryableExceptions = foreverRetryableExceptions;
    }

    public void setRetryableExceptions(List<Class<? extends Throwable>> retryableExceptions) {
        this.retryableExceptions = retryableExceptions;
    }

    public long getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(long retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public LogAccessor getLogAccessor() {
        if (logAccessor == null) {
            logAccessor = new LogAccessor(ReactiveConsumer.class);
        }
        return logAccessor;
    }
}
