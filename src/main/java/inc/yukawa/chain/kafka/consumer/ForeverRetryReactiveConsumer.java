/*
 * Makes every processing failure retryable without limit. Because foreverRetryFilter accepts any
 * throwable, a failing record is retried with backoff until it succeeds.
 */
package inc.yukawa.chain.kafka.consumer;

import java.util.function.Predicate;

import org.apache.kafka.clients.admin.NewTopic;

import reactor.kafka.receiver.ReceiverOptions;

/**
 * Kafka Reactive Consumer
 */
public abstract class ForeverRetryReactiveConsumer<K, V> extends ReactiveConsumer<K, V> {

	public ForeverRetryReactiveConsumer(ReceiverOptions<K, V> receiverOptions) {
		super(receiverOptions);
	}

	public ForeverRetryReactiveConsumer(ReceiverOptions<K, V> receiverOptions, NewTopic topic) {
		super(receiverOptions, topic);
	}

	public ForeverRetryReactiveConsumer(ReceiverOptions<K, V> receiverOptions, String topic) {
		super(receiverOptions, topic);
	}

	@Override
	protected Predicate<Throwable> foreverRetryFilter() {
		// The parent's retryFilter negates this predicate, so the bounded retry tier never matches
		// for these consumers.
		return th -> true;
	}
}
