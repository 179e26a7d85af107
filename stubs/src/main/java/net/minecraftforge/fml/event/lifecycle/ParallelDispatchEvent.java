// Stand-in for Forge 1.20.1: net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent (setup events' enqueueWork).
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** A setup event whose enqueued work runs after every listener had the event (the host calls runEnqueuedWork). */
public class ParallelDispatchEvent extends Event implements IModBusEvent {

    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Runs the queued work in the order it was queued. */
    public void runEnqueuedWork() {
        List<Runnable> todo = new ArrayList<>(work);
        work.clear();
        for (Runnable r : todo) r.run();
    }
}
