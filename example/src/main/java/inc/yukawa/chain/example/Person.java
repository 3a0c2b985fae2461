/*
 * A person record with a key, name, owning organisation, tags and two change stamps. The example's
 * store, event stream, receiver and seed config all build their Kafka serdes over this class with
 * the shared ObjectMapper.
 */
package inc.yukawa.chain.example;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.base.core.event.ChainEventBean;

import java.util.List;

/**
 * The four interfaces expose the key, both change stamps and the organisation id through common
 * types, so code written against those interfaces can handle a Person.
 */
public class Person implements Keyed<String>, Changed, Created, Organized {

    private String id;
    private String name;
    private String orgId;
    private List<String> tags;
    /**
     * change holds the stamp of the latest change and created the stamp of creation; both use the
     * same Change type.
     */
    private Change change;
    private Change created;

    /** An event on a person, folded into the persons topic. */
    public static class Event extends ChainEventBean<Person> {
    }

    /** Matches persons by name; no name matches all. */
    public record Filter(String name) {
    }

    /**
     * The key is the id itself, so a person with no id has a null key; PersonController.create
     * assigns one from the key sequence when the body has none.
     */
    @Override
    public String key() {
        return id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * The list is returned and stored as given, not copied, so the caller and this person share
     * it.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public Change getChange() {
        return change;
    }

    @Override
    public void setChange(Change change) {
        this.change = change;
    }

    @Override
    public Change getCreated() {
        return created;
    }

    @Override
    public void setCreated(Change created) {
        this.created = created;
    }
}
