/*
 * Checks KeySequence and the key checks in the Kafka writers. The first test counts up a real
 * distributed counter on an in-process ZooKeeper and expects each key to be the prefix, the next
 * counter value and the suffix. The second test checks that blank keys are refused before any
 * Kafka client is used, and that a failed counter increment becomes an exception.
 */
package inc.yukawa.chain.kafka.sequence;

import inc.yukawa.chain.kafka.dao.mono.KafkaAsyncWriteDao;
import inc.yukawa.chain.kafka.event.KafkaEventProducer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.atomic.AtomicStats;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicNumber;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class KeySequenceTest {

    @Test
    void nextKeyCountsUpOnZooKeeper() throws Exception {
        // TestingServer runs ZooKeeper inside the test. Closing it and the Curator client in
        // reverse order shuts both down.
        try (TestingServer zooKeeper = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            // The counter at path /seq starts from nothing, so its first increment yields 1,
            // giving P-1-X and then P-2-X.
            KeySequence sequence = new KeySequence(new DistributedAtomicLong(client, "/seq", new RetryOneTime(100)), "P-", "-X");
            assertThat(sequence.nextKey()).isEqualTo("P-1-X");
            assertThat(sequence.nextKey()).isEqualTo("P-2-X");
        }
    }

    @Test
    void refusesBlankKeysAndAFailedIncrement() throws Exception {
        // The template is null, so the blank key must be rejected before any send is attempted.
        assertThatThrownBy(() -> new KafkaAsyncWriteDao<String, String>(null, "topic").put(" ", "value"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new KafkaEventProducer<String, String>(null).fireAndForget(null, " ", "channel"))
                .isInstanceOf(IllegalArgumentException.class);

        DistributedAtomicNumber<Long> counter = mock(DistributedAtomicNumber.class);
        AtomicValue<Long> failed = mock(AtomicValue.class);
        when(failed.succeeded()).thenReturn(false);
        // Gives the mocked failed result a real stats object rather than null.
        when(failed.getStats()).thenReturn(new AtomicStats());
        when(counter.increment()).thenReturn(failed);
        // An increment whose result did not succeed must turn into an IllegalStateException rather
        // than produce a key.
        assertThatThrownBy(() -> new KeySequence(counter).nextKey()).isInstanceOf(IllegalStateException.class);
    }
}
