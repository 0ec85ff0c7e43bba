package com.renveto.client.mdx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * MDX-only {@link MultiBufferSource} that keeps collected geometry in memory until it is drained or drawn.
 *
 * <p>Each consecutive run of one render type is completed into a retained {@link MeshData}. Runs are
 * handed out or drawn in collection order. Render types using {@link VertexFormat.Mode#QUADS} are
 * rejected.
 */
final class MdxForegroundBuffers implements MultiBufferSource, AutoCloseable {
    private final ByteBufferBuilder arena = new ByteBufferBuilder(256);
    private final List<Run> runs = new ArrayList<>();

    private @Nullable BufferBuilder builder;
    private @Nullable RenderType current;
    private boolean draining;
    private boolean closed;

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        checkCollecting();
        Objects.requireNonNull(type, "type");
        if (type.mode() == VertexFormat.Mode.QUADS) {
            throw new IllegalArgumentException("Foreground MDX collection does not support sorted quads");
        }
        // A new builder starts when the type changes or the type forbids merging, so each run has
        // exactly one type and keeps draw order.
        if (current != type || !type.canConsolidateConsecutiveGeometry()) {
            finish();
            builder = new BufferBuilder(arena, type.mode(), type.format());
            current = type;
        }
        return builder;
    }

    /** Completes the outstanding builder, if any; empty geometry is dropped. */
    void finish() {
        checkCollecting();
        if (current == null) {
            return;
        }
        RenderType completedType = current;
        // A builder that received no vertices yields null and produces no run.
        MeshData buffer = builder.build();
        builder = null;
        current = null;
        if (buffer != null) {
            runs.add(new Run(completedType, buffer));
        }
    }

    /** Passes each completed run to the callback in order and closes its buffer afterwards. */
    void drain(BiConsumer<RenderType, MeshData> callback) {
        Objects.requireNonNull(callback, "callback");
        finish();
        // While draining, collection calls throw, so callbacks cannot add runs during iteration.
        draining = true;
        int next = 0;
        try {
            while (next < runs.size()) {
                Run run = runs.get(next++);
                try {
                    callback.accept(run.type, run.buffer);
                } finally {
                    // The buffer is closed even when the callback fails.
                    run.buffer.close();
                }
            }
        } finally {
            // Runs not yet handed over, for example after a callback throws, are still closed
            // here.
            releaseRemaining(next);
        }
    }

    /** Draws every completed run with its render state and releases it; render thread only. */
    void draw() {
        RenderSystem.assertOnRenderThread();
        finish();
        draining = true;
        int next = 0;
        try {
            while (next < runs.size()) {
                Run run = runs.get(next++);
                try {
                    // Render state is cleared and the buffer closed even when the draw throws.
                    run.type.setupRenderState();
                    BufferUploader.drawWithShader(run.buffer);
                } finally {
                    try {
                        run.type.clearRenderState();
                    } finally {
                        run.buffer.close();
                    }
                }
            }
        } finally {
            releaseRemaining(next);
        }
    }

    /** Drops the open builder and releases all completed runs. */
    void discard() {
        checkCollecting();
        builder = null;
        current = null;
        releaseRemaining(0);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Closing is idempotent; discard runs before the arena is freed because runs reference
        // arena memory.
        discard();
        arena.close();
        closed = true;
    }

    private void releaseRemaining(int next) {
        try {
            for (int i = next; i < runs.size(); i++) {
                runs.get(i).buffer.close();
            }
        } finally {
            runs.clear();
            // Any pending arena result is closed and the arena reset, so memory is reused next
            // frame and draining ends.
            ByteBufferBuilder.Result unfinished = arena.build();
            // Release any result still held by the arena before discarding it.
            if (unfinished != null) {
                unfinished.close();
            }
            arena.discard();
            draining = false;
        }
    }

    private void checkCollecting() {
        if (closed) {
            throw new IllegalStateException("Foreground buffers are closed");
        }
        if (draining) {
            throw new IllegalStateException("Cannot change foreground buffers while draining");
        }
    }

    private record Run(RenderType type, MeshData buffer) {
    }
}
