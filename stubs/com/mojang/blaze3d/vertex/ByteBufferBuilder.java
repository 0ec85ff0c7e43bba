// Stand-in for the host's com.mojang.blaze3d.vertex.ByteBufferBuilder (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Arena that only counts bytes: builders reserve space in it, build() hands out the bytes written
 * since the previous build as a Result, and once every Result is closed the space is reused.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private int generation;
    private boolean closed;

    /**
     * The capacity is only checked, never allocated; the real arena reserves native memory of that
     * size.
     */
    public ByteBufferBuilder(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negative");
        }
    }

    /** Reserves bytes for writing and returns their offset. */
    public int reserve(int bytes) {
        ensureOpen();
        int offset = writeOffset;
        writeOffset += bytes;
        return offset;
    }

    @Nullable
    public Result build() {
        ensureOpen();
        int size = writeOffset - nextResultOffset;
        if (size == 0) {
            return null;
        }
        Result result = new Result(nextResultOffset, size, generation);
        nextResultOffset = writeOffset;
        openResults++;
        return result;
    }

    public void clear() {
        openResults = 0;
        writeOffset = 0;
        nextResultOffset = 0;
        generation++;
    }

    public void discard() {
        if (openResults > 0) {
            LOGGER.warn("Clearing BufferBuilder with unused batches");
        }
        clear();
    }

    @Override
    public void close() {
        closed = true;
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Buffer has been freed");
        }
    }

    public final class Result implements AutoCloseable {
        private final int offset;
        private final int size;
        private final int resultGeneration;
        private boolean resultClosed;

        private Result(int offset, int size, int generation) {
            this.offset = offset;
            this.size = size;
            this.resultGeneration = generation;
        }

        public int offset() {
            return offset;
        }

        public int size() {
            return size;
        }

        @Override
        public void close() {
            if (resultClosed) {
                return;
            }
            resultClosed = true;
            // Results from before a clear() no longer count against the arena.
            if (resultGeneration == generation && --openResults == 0 && writeOffset == nextResultOffset) {
                writeOffset = 0;
                nextResultOffset = 0;
            }
        }
    }
}
