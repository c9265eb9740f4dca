// Stand-in for Architectury's Event: only what this mod calls.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
