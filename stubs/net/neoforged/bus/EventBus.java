// Stand-in for the host's event bus implementation, net.neoforged.bus.EventBus (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Plain reflective bus. A lambda's event type cannot be read by reflection, so such a listener is
 * offered every event and an event its parameter cannot take (the ClassCastException raised by the
 * lambda's own parameter cast) is skipped; addListener(Class, Consumer) avoids that probing.
 */
public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        Objects.requireNonNull(target, "target");
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != statics) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must be "
                        + (statics ? "static when a class is registered" : "non-static when an object is registered"));
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event parameter");
            }
            method.trySetAccessible();
            Object receiver = statics ? null : target;
            found.add(new Listener(parameters[0], target, event -> invoke(method, receiver, event)));
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException(type + " has no public @SubscribeEvent methods, but register was called anyway");
        }
        listeners.addAll(found);
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        // NeoForge works out a lambda's event type when it is added and throws if it cannot; here
        // an unresolved type stays null and the listener is probed with every posted event.
        addListener(eventTypeOf(listener.getClass()), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(@Nullable Class<T> eventType, Consumer<T> listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(new Listener(eventType, listener, (Consumer<Event>) listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order they were added; NeoForge instead orders them by
        // EventPriority and skips those not set to receive canceled events once an event is
        // canceled, and this stub reads neither.
        for (Listener listener : listeners) {
            listener.offer(event);
        }
        return event;
    }

    /** The T of a Consumer&lt;T&gt; implemented by a named class; null for lambdas. */
    @Nullable
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Class<?> consumerClass) {
        for (Class<?> c = consumerClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Consumer.class
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> argument
                        && Event.class.isAssignableFrom(argument)) {
                    return (Class<T>) argument;
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, @Nullable Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call listener " + method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException("Listener " + method + " failed", cause);
        }
    }

    private static final class Listener {
        @Nullable
        private final Class<?> eventType;
        private final Object owner;
        private final Consumer<Event> handler;
        private final Set<Class<?>> refused = ConcurrentHashMap.newKeySet();

        private Listener(@Nullable Class<?> eventType, Object owner, Consumer<Event> handler) {
            this.eventType = eventType;
            this.owner = owner;
            this.handler = handler;
        }

        void offer(Event event) {
            if (eventType != null) {
                if (eventType.isInstance(event)) {
                    handler.accept(event);
                }
                return;
            }
            if (refused.contains(event.getClass())) {
                return;
            }
            try {
                handler.accept(event);
            } catch (ClassCastException e) {
                if (!raisedByParameterCast(e)) {
                    throw e;
                }
                refused.add(event.getClass());
            }
        }

        /** True when the cast failed in the lambda's own frame (hidden from traces) called from here. */
        private boolean raisedByParameterCast(ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            int first = trace.length > 0 && trace[0].getClassName().equals(handler.getClass().getName()) ? 1 : 0;
            return trace.length > first
                    && trace[first].getClassName().equals(Listener.class.getName())
                    && trace[first].getMethodName().equals("offer");
        }
    }
}
