/*
 * Builds topic definitions for subclasses, all with partition and replica counts read from
 * properties (defaults 2 and 1). The compact and event variants differ only in cleanup.policy:
 * compact keeps the latest value per key, and delete drops old data by retention.
 */
package inc.yukawa.chain.kafka.config;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.config.TopicBuilder;

public abstract class KafkaAdminConfigBase {

    @Value("${chain.kafka.topic.partitions:2}")
    private int partitions;

    @Value("${chain.kafka.topic.replication:1}")
    private short replication;

    protected TopicBuilder initTopicBuilder(String name) {
        return TopicBuilder
                .name(name)
                .partitions(partitions)
                .replicas(replication);
    }

    protected NewTopic initTopic(String name) {
        return initTopicBuilder(name).build();
    }

    /**
     * The builder variants let a subclass add further topic config before calling build.
     */
    protected TopicBuilder initCompactTopicBuilder(String name) {
        return initTopicBuilder(name).config("cleanup.policy", "compact");
    }

    protected NewTopic initCompactTopic(String name) {
        return initCompactTopicBuilder(name).build();
    }

    protected TopicBuilder initEventTopicBuilder(String name) {
        return initTopicBuilder(name).config("cleanup.policy", "delete");
    }

    protected NewTopic initEventTopic(String name) {
        return initEventTopicBuilder(name).build();
    }
}
