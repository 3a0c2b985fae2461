/*
 * Keeps consumption going whatever a record's processing does. Once the parent's retry tiers stop
 * retrying, the error is logged and the record is skipped.
 */
package inc.yukawa.chain.kafka.consumer;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;

import reactor.core.publisher.Mono;
import reactor.kafka.receiver.ReceiverOptions;

/**
 * Kafka Reactive Consumer
 */
public abstract class SkipOnErrorReactiveConsumer<K, V> extends ReactiveConsumer<K, V> {

	public SkipOnErrorReactiveConsumer(ReceiverOptions<K, V> receiverOptions) {
		super(receiverOptions);
	}

	public SkipOnErrorReactiveConsumer(ReceiverOptions<K, V> receiverOptions, NewTopic topic) {
		super(receiverOptions, topic);
	}

	public SkipOnErrorReactiveConsumer(ReceiverOptions<K, V> receiverOptions, String topic) {
		super(receiverOptions, topic);
	}

	@Override
	protected Mono<Void> onSingleRecord(ConsumerRecord<K, V> r) {
		// Sits outside both retryWhen operators, so it sees only final errors, including the
		// bounded tier's exhaustion error.
		return super.onSingleRecord(r).onErrorResume(e -> {
            log.warn("[{}@{}[p{}]] Skipping record: {} because of error", r.key(), r.topic(), r.partition(), r.value(), e);
			return Mono.empty();
		});
	}
}
