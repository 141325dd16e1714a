// Stand-in for Minecraft's RenderSystem: knows the render thread (the client thread) and queues calls for it.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static final Queue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();

    /** Makes the calling thread the render thread; the client calls it when it is created. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    /** GPU work may only run on the render thread. */
    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Render system called from wrong thread: " + Thread.currentThread().getName());
        }
    }

    public static void recordRenderCall(RenderCall call) { QUEUE.add(call); }

    /** Runs the queued calls in order, including calls queued while it runs. */
    public static void replayQueue() {
        assertOnRenderThread();
        RenderCall call;
        while ((call = QUEUE.poll()) != null) {
            call.execute();
        }
    }
}
