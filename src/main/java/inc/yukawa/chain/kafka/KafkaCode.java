/*
 * Holds a Kafka version string alongside the inherited ChainCode members.
 */
package inc.yukawa.chain.kafka;

import inc.yukawa.chain.base.core.ChainCode;

public interface KafkaCode extends ChainCode {

    String KAFKA_VERSION = "3.4.0";
}
