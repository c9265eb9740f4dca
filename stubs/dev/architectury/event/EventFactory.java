// Stand-in for Architectury's EventFactory: only what this mod calls.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    // The invoker built by the function walks the live listener list, so later registrations count.
    public static <T> Event<T> of(Function<List<T>, T> invokerFactory) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = invokerFactory.apply(listeners);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
    }

    public static <T> EventResult firstInterrupt(List<T> listeners, Function<T, EventResult> call) {
        for (T listener : listeners) {
            EventResult result = call.apply(listener);
            if (result != null && result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    }
}
