// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Values of an entity's synched entries, one per accessor id. */
public class SynchedEntityData {
    /** Last id handed out per class; a subclass continues from its nearest superclass with ids. */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private static final int MAX_ID = 254;

    private final SyncedDataHolder holder;
    private final DataItem<?>[] itemsById;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] itemsById) {
        this.holder = holder;
        this.itemsById = itemsById;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID) {
            int id = lastId(owner) + 1;
            if (id > MAX_ID) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
            }
            LAST_ID.put(owner, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    private static int lastId(Class<?> type) {
        synchronized (LAST_ID) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                Integer id = LAST_ID.get(c);
                if (id != null) {
                    return id;
                }
            }
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) item(accessor).value;
    }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = (DataItem<T>) item(accessor);
        // Unlike the game's set, which also marks the entry and the whole container dirty so the
        // change is sent to tracking clients, this stub only stores a changed value and calls
        // onSyncedDataUpdated; an equal value does nothing.
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    private DataItem<?> item(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= itemsById.length) {
            throw new IllegalArgumentException("No synched data value with id " + id + " for " + holder.getClass().getName());
        }
        DataItem<?> item = itemsById[id];
        // This serializer check is the stub's own; the game's lookup just indexes the array by id,
        // so a mismatched accessor is not caught there.
        if (item.accessor.serializer() != accessor.serializer()) {
            throw new IllegalArgumentException("Synched data value " + id + " of " + holder.getClass().getName()
                    + " has another type than the accessor asks for");
        }
        return item;
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    /** Collects the default of every id the holder's class hierarchy defined. */
    public static class Builder {
        private final SyncedDataHolder holder;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
            this.itemsById = new DataItem<?>[lastId(holder.getClass()) + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id < 0 || id >= itemsById.length) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + itemsById.length + ")");
            }
            if (itemsById[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            itemsById[id] = new DataItem<>(accessor, Objects.requireNonNull(value, "value"));
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.length; i++) {
                if (itemsById[i] == null) {
                    throw new IllegalStateException("Entity " + holder.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(holder, itemsById);
        }
    }
}
