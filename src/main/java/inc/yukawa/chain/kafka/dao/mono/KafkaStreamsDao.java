/*
 * Manages one Kafka Streams instance as a Spring SmartLifecycle bean. On start, the subclass's
 * buildStreams supplies the topology. initStreams, which subclasses may extend, creates the
 * KafkaStreams instance before it is started. stop closes it, and isRunning reports whether it is
 * running or rebalancing.
 */
package inc.yukawa.chain.kafka.dao.mono;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;

/**
 * Base class for Kafka streams implementation
 */
public abstract class KafkaStreamsDao implements SmartLifecycle, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(KafkaStreamsDao.class);

    protected KafkaStreams streams;
    protected final Properties streamProps;
    protected ApplicationContext ctx;
    protected long timeout = 5000;

    public KafkaStreamsDao(Properties streamProps) {
        this.streamProps = streamProps;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{}";
    }

    protected abstract StreamsBuilder buildStreams();

    @Override
    public void start() {
        final StreamsBuilder builder = buildStreams();
        // A null builder leaves streams null, which stop and isRunning both allow for; isRunning
        // then stays false.
        if (builder != null) {
            Topology topology = builder.build();
            log.debug("Staring topology {}", topology.describe());
            log.debug("Staring streamProps {}", streamProps);

            streams = initStreams(topology, streamProps);
            streams.start();
        }
        log.info("Started {}", this);
    }

    protected KafkaStreams initStreams(Topology topology, Properties props) {
        KafkaStreams kafkaStreams = new KafkaStreams(topology, props);
        // Any uncaught stream-thread exception shuts down every instance of this Streams
        // application, not just the failing thread.
        kafkaStreams.setUncaughtExceptionHandler(e -> StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse.SHUTDOWN_APPLICATION);
        // Closes the streams on JVM exit even if the Spring lifecycle stop never runs.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> kafkaStreams.close(Duration.ofSeconds(5))));

        return kafkaStreams;
    }

    @Override
    public void stop() {
        if (streams != null) {
            log.debug("Closing streams {}", streams.state());
            // Waits up to 5 s for threads to finish before returning.
            streams.close(Duration.ofSeconds(5));
        }
    }

    @Override
    public boolean isRunning() {
        return streams != null && streams.state().isRunningOrRebalancing();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
