// Stand-in for Fabric API's Event: listeners called through one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private T invoker;

    private Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(newArray());
    }

    /** Makes an event whose invoker calls every listener registered so far. */
    public static <T> Event<T> create(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }

    /**
     * A null listener is added as is, whereas Fabric's array-backed event throws on a null
     * listener.
     */
    public void register(T listener) {
        listeners.add(listener);
        invoker = invokerFactory.apply(listeners.toArray(newArray()));
    }

    public T invoker() { return invoker; }

    @SuppressWarnings("unchecked")
    private T[] newArray() { return (T[]) Array.newInstance(type, 0); }
}
