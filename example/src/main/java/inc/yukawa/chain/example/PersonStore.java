/*
 * Materializes the persons topic as a key-value store named persons-store and answers loads by key
 * and finds by filter. The two paths given to the base class must match PersonController's /local
 * mappings, which call back into this store on the instance that serves them. Matching by filter
 * compares only the name.
 */
package inc.yukawa.chain.example;

import inc.yukawa.chain.kafka.dao.mono.DistributedKafkaStoreReadDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The persons topic as a state store, read here or on the instance that holds a key.
 */
public class PersonStore extends DistributedKafkaStoreReadDao<String, Person, Person.Filter> {

    private final ObjectMapper mapper;

    public PersonStore(WebClient webClient, Properties streamProps, ObjectMapper mapper) {
        // The String key serializer must match the topic's key serde, so a metadata lookup hashes
        // a key to the partition its data is in.
        super(webClient, "persons-store", streamProps, Serdes.String().serializer());
        this.mapper = mapper;
    }

    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder builder = new StreamsBuilder();
        // builder.table keeps the latest value per key from the compacted topic in the store named
        // by storeName.
        builder.table(PersonApplication.PERSONS, Consumed.with(Serdes.String(), KafkaUtil.getSerDes(Person.class, mapper)),
                Materialized.as(storeName));
        return builder;
    }

    @Override
    protected String loadPath() {
        return "/persons/local/load";
    }

    @Override
    protected String findPath() {
        return "/persons/local/find";
    }

    @Override
    public boolean matches(Person person, Person.Filter filter) {
        // filter.name() may be null and is passed on as is to the base class's matches.
        return matches(person.getName(), filter.name());
    }
}
