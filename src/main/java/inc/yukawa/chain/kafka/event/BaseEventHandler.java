/*
 * Folds a stream of named change events into the current state of one record, acting as both a
 * Kafka Streams Reducer and Aggregator. Both apply methods route to onEvent, which drops events
 * for records that do not exist yet (except CREATE and PUT) and events whose orgId does not match
 * the stored record. It then dispatches on the event name to an overridable hook. A hook either
 * returns the event as the new state, changes and returns the original, or returns null for
 * delete. Any exception thrown while handling an event is logged, and the original state is kept.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.util.MergingBeanUtilsBean;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.kafka.streams.kstream.Aggregator;
import org.apache.kafka.streams.kstream.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEventHandler<V, E extends ChainEventBean<V>>
		implements Reducer<E>, Aggregator<Object, E, E> {

	private static final Logger LOG = LoggerFactory.getLogger(BaseEventHandler.class);

	/**
	 * Handed to each MergingBeanUtilsBean when mergeProps first builds it for a strategy.
	 */
	protected Map<Class<?>, Function> keyExtractors = new HashMap<>();

	/**
	 * Holds one merger per strategy, built lazily; computeIfAbsent on a ConcurrentHashMap builds
	 * each merger at most once, even under concurrent calls.
	 */
	protected Map<MergingBeanUtilsBean.Strategy, MergingBeanUtilsBean> mergersCache = new ConcurrentHashMap<>();

	public BaseEventHandler() {
	}

	public BaseEventHandler(Map<Class<?>, Function> keyExtractors) {
		this.keyExtractors = keyExtractors;
	}

	@Override
	public E apply(Object key, E value, E aggregate) {
		// The Aggregator passes (key, newEvent, currentState); the order is swapped to the
		// reducer's (state, event) and the key is ignored.
		return apply(aggregate, value);
	}

	@Override
	public E apply(E orig, E evt) {
		try {
			return onEvent(orig, evt);
		} catch (Exception e) {
			LOG.error("Error handling event " + evt + " against original event. Skipping event... " + orig, e);
			// Returning orig leaves the stored state as it was, so one bad event does not stop the
			// stream.
			return orig;
		}
	}

	public E onEvent(E orig, E evt) {
		preProcess(evt);
		final V payload = evt.getPayload();
		// check against orig
		if (!"CREATE".equals(evt.getName()) && !"PUT".equals(evt.getName())
				&& (orig == null || orig.getPayload() == null)) {
			// Only CREATE and PUT may start a record; every other name needs a stored payload.
			LOG.warn("No such record {}, skipping: {}", payload, evt);
			return orig;
		} else if (orig != null && orig.getPayload() != null && payload instanceof Organized) {
			// verify org level
			String origOrgId = ((Organized) orig.getPayload()).getOrgId();
			String evtOrgId = ((Organized) payload).getOrgId();
			// A stored null orgId accepts only a null event orgId, and a stored non-null orgId
			// needs an equal one: stored "a" with event null is rejected, and stored null with
			// event null passes.
			if (origOrgId == null && evtOrgId != null) {
				LOG.error("Illegal orgId provided: {}, expected: {}, skipping {}", evtOrgId, origOrgId, evt);
				return orig;
			} else if (origOrgId != null && !origOrgId.equals(evtOrgId)) {
				LOG.error("Illegal orgId provided: {}, expected: {}, skipping {}", evtOrgId, origOrgId, evt);
				return orig;
			}
			LOG.trace("OrgId match - provided: {}, expected: {}", evtOrgId, origOrgId);
		}

		// process further
		switch (evt.getName()) {
		case "CREATE":
			return onCreate(orig, evt);
		case "UPDATE":
			return onUpdate(orig, evt);
		case "MERGE":
			return onMerge(orig, evt);
		case "PUT":
			return onPut(orig, evt);
		case "DELETE":
			return onDelete(orig, evt);
		case "COLLECTION_APPEND":
			return onCollectionAppend(orig, evt);
		case "COLLECTION_DELETE":
			return onCollectionUpdate(orig, evt);
		case "COLLECTION_REMOVE":
			return onCollectionRemove(orig, evt);
		case "COLLECTION_PUT":
			return onCollectionPut(orig, evt);
		// Unknown names reach onCustomEvent, which by default logs a warning and keeps orig.
		default:
			return onCustomEvent(orig, evt);

		}
	}

	/**
	 * Runs on every event before any check, so subclasses can adjust the event before its name and
	 * payload are read.
	 */
	protected void preProcess(E evt) {

	}

	protected E onCreate(E orig, E evt) {
		final V payload = evt.getPayload();
		if (orig != null && orig.getPayload() != null) {
			LOG.warn("Record {} already exists, skipping: {}", payload, evt);
			return orig;
		}
		// On a new record, the first change time becomes the created time.
		if (payload instanceof Created && payload instanceof Changed) {
			((Created) payload).setCreated(((Changed) payload).getChange());
		}
		return evt;
	}

	/**
	 * onEvent already drops UPDATE for a missing record, so the warning below is reached only if
	 * this method is called directly.
	 */
	protected E onUpdate(E orig, E evt) {
		if (orig != null && orig.getPayload() != null) {
			return onPut(orig, evt);
		}
		LOG.warn("No such record {}, skipping: {}", evt.getPayload(), evt);
		return orig;
	}

	@SuppressWarnings("unchecked")
	protected E onPut(E orig, E evt) {
		// PUT replaces the whole payload with the event's, but putMerge carries over the stored
		// created time; the event itself becomes the new state.
		if (orig != null && orig.getPayload() != null) {
			evt.setPayload(putMerge(orig.getPayload(), evt.getPayload()));
		} else {
			final V payload = evt.getPayload();
			if (payload instanceof Created && payload instanceof Changed) {
				// new record: use the change as created timestamp
				((Created) payload).setCreated(((Changed) payload).getChange());
			}
		}
		return evt;
	}

	protected E onMerge(E orig, E evt) {
		// do not allow to change created timestamp
		if (evt.getPayload() instanceof Created) {
			((Created) evt.getPayload()).setCreated(null);
		}
		// The event payload is the source and the stored payload the destination; orig is changed
		// in place and returned.
		mergeProps(evt.getPayload(), orig.getPayload(), MergingBeanUtilsBean.Strategy.PUT);
		return orig;
	}

	protected E onDelete(E orig, E evt) {
		// A null state means the next CREATE or PUT can start the record again.
		return null;
	}

	@SuppressWarnings("unchecked")
	protected V putMerge(V origPayload, V evtPayload) {
		// keep the original created timestamp for put events
		if (evtPayload instanceof Created) {
			((Created) evtPayload).setCreated(((Created) origPayload).getCreated());
		}
		return evtPayload;
	}

	/**
	 * The collection hooks follow the MERGE pattern and differ only in the merge strategy.
	 */
	protected E onCollectionAppend(E orig, E evt) {
		mergeProps(evt.getPayload(), orig.getPayload(), MergingBeanUtilsBean.Strategy.APPEND);
		return orig;
	}

	protected E onCollectionUpdate(E orig, E evt) {
		mergeProps(evt.getPayload(), orig.getPayload(), MergingBeanUtilsBean.Strategy.UPDATE);
		return orig;
	}

	protected E onCollectionRemove(E orig, E evt) {
		mergeProps(evt.getPayload(), orig.getPayload(), MergingBeanUtilsBean.Strategy.REMOVE);
		return orig;
	}

	protected E onCollectionPut(E orig, E evt) {
		mergeProps(evt.getPayload(), orig.getPayload(), MergingBeanUtilsBean.Strategy.PUT);
		return orig;
	}

	protected E onCustomEvent(E orig, E evt) {
		LOG.warn("Unsupported event {}. Skipping {}", evt.getName(), evt);
		return orig;
	}

	protected void mergeProps(V source, V dest, MergingBeanUtilsBean.Strategy strategy) {
		final MergingBeanUtilsBean merger = mergersCache.computeIfAbsent(strategy,
				s -> new MergingBeanUtilsBean(s, keyExtractors));
		try {
			// The destination comes first, as in BeanUtils; on a reflection error the stored
			// payload may already be partly changed.
			merger.copyProperties(dest, source);
		} catch (IllegalAccessException | InvocationTargetException e) {
			LOG.error("Merging props error, skipping event...", e);
		}
	}

}
