package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka load dao. Load behaviour comes from subclasses; this class only passes the stream
 * properties up.
 *
 * @param <KEY>, key type
 * @param <VAL>, value type
 */
@Deprecated
public abstract class KafkaMonoLoadDao<KEY, VAL> extends KafkaStreamsDao implements MonoLoadDao<KEY, VAL> {

    private static final Logger log = LoggerFactory.getLogger(KafkaMonoLoadDao.class);

    // without state store constructor

    public KafkaMonoLoadDao(Properties streamProps) {
        super(streamProps);
    }

}
