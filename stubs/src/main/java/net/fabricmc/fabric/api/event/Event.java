// Stand-in for the host's net.fabricmc.fabric.api.event.Event: listeners kept in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code invokerFactory} makes the one listener that calls all the registered ones. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Removes every listener: the stand-in loads the mods again for each new server. */
    public void clear() {
        listeners.clear();
    }

    public T invoker() {
        return invoker;
    }
}
