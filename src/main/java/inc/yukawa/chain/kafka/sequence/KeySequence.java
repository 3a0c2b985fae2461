/*
 * Builds string keys by atomically incrementing a shared Curator DistributedAtomicNumber and
 * wrapping the new value in an optional prefix and suffix, so instances sharing the counter hand
 * out distinct keys.
 */
package inc.yukawa.chain.kafka.sequence;

import com.google.common.base.Strings;

import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeySequence {
    private static final Logger LOG = LoggerFactory.getLogger(KeySequence.class);

    protected String prefix = "";
    protected String suffix = "";
    protected DistributedAtomicNumber<?> sequence;

    public KeySequence(DistributedAtomicNumber<?> sequence) {
        this.sequence = sequence;
    }

    public KeySequence(DistributedAtomicNumber<?> sequence, String prefix, String suffix) {
        this.sequence = sequence;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Null prefix or suffix count as empty, so with prefix "ORD-", a null suffix and a
     * post-increment value of 42 the key is "ORD-42".
     */
    public String nextKey() {
        return Strings.nullToEmpty(prefix) + nextId(sequence).toString() + Strings.nullToEmpty(suffix);
    }

    protected Object nextId(DistributedAtomicNumber<?> sequence) {
        try {
            AtomicValue<?> increment = sequence.increment();
            // The exception thrown here is caught by the catch below and wrapped again, so callers
            // get an IllegalStateException whose cause carries this retry count.
            if (!increment.succeeded()) {
                throw new IllegalStateException("Unable to generate next ID, tried " + increment.getStats().getOptimisticTries() + " times");
            }
            return increment.postValue();
        } catch (Exception e) {
            LOG.error("Failed to generate next ID: ", e);
            throw new IllegalStateException(e);
        }
    }
}
