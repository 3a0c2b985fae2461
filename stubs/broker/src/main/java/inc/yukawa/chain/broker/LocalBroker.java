/*
 * Not part of the library: starts a real single-node Kafka broker (localhost:9092) with its ZooKeeper
 * (localhost:2181) from spring-kafka-test, for running the example, and runs until stopped.
 */
package inc.yukawa.chain.broker;

import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

public class LocalBroker {

    public static void main(String[] args) throws InterruptedException {
        EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1).kafkaPorts(9092).zkPort(2181);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka on " + broker.getBrokersAsString() + ", ZooKeeper on " + broker.getZookeeperConnectionString());
        Thread.currentThread().join();
    }
}
