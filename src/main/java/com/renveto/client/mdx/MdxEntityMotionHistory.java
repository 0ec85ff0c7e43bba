/*
 * Keeps, for each rendered entity, a bounded time-ordered trail of world anchors and 3x3
 * model-to-world linear transforms, so that world-space ribbons and particles can be placed where
 * the model was at a past moment. capture works out the needed capacity from the model's cached
 * longest lifespan, reuses or replaces the entity's History, resets it on a discontinuity, records
 * the current sample, and then binds the shared Cursor to that history. The Cursor interpolates
 * between the two samples around a past time and maps the result into the current model frame,
 * relative to the current anchor. All calls share one Cursor and the scratch matrices, so a cursor
 * returned by capture holds only until the next capture.
 */
package com.renveto.client.mdx;

import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxRibbonEmitter;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Retains recently rendered anchors and model-to-world transforms for motion primitives emitted in world space.
 *
 * <p>Each entity owns one ring buffer. Samples closer together than {@link #MIN_SAMPLE_INTERVAL_TICKS}
 * overwrite the newest entry instead of appending. The history restarts when the model or animation
 * epoch changes or when render time moves backwards. Capacity is derived from the longest lifespan of
 * the model's world-space ribbons and particles, divided by the animation speed, and is clamped to
 * between 4 and 512 samples.</p>
 */
final class MdxEntityMotionHistory {
    private static final int MAX_SAMPLES = 512;
    private static final int MIN_SAMPLES = 4;
    private static final double TICKS_PER_SECOND = 20.0D;
    /** Minimum render-time spacing between appended samples, in game ticks. */
    private static final double MIN_SAMPLE_INTERVAL_TICKS = 0.2D;

    /**
     * Weak keys let an entity's history be collected once nothing else holds the entity; release
     * and clear drop entries explicitly.
     */
    private final Map<Entity, History> histories = new WeakHashMap<>();
    /**
     * Each model's emitter lifespans are scanned only on its first capture; later captures reuse
     * the cached maximum.
     */
    private final Map<MdxRenderModel, Float> maximumLifespans = new WeakHashMap<>();
    /**
     * Every non-null capture returns this same instance, re-pointed at the entity being rendered.
     */
    private final Cursor cursor = new Cursor();
    /**
     * Scratch matrices reused each capture; record copies modelLinear into arrays and Cursor.set
     * copies it into its own matrix, so overwriting it on the next call is harmless.
     */
    private final Matrix3f modelLinear = new Matrix3f();
    private final Matrix3f renderedLinearScratch = new Matrix3f();

    /**
     * Records the current model pose and returns a reusable sampler for its history, or {@code null}
     * when the model has nothing that needs a history.
     *
     * @param currentModelPose pose of the model as it is currently rendered
     */
    @Nullable
    Cursor capture(
            MdxRenderModel model,
            MdxAnimationSample animation,
            MdxEntityRenderContext context,
            Matrix4f currentModelPose
    ) {
        float maximumLifespan = maximumLifespans.computeIfAbsent(model, MdxEntityMotionHistory::maximumHistoryLifespan);
        // The speed is clamped to (0, 1], and non-finite or non-positive speeds count as 1, so
        // fast playback never shrinks the window while slow playback lengthens it: a 2 s lifespan
        // at speed 0.5 needs 4 s of history.
        float safeSpeed = Float.isFinite(animation.speed()) && animation.speed() > 0.0F
                ? Math.min(1.0F, animation.speed())
                : 1.0F;
        // Worked capacities: 4 s gives ceil(4 * 20 / 0.2) + 2 = 402 samples, 0.005 s gives
        // ceil(0.5) + 2 = 3 raised to 4, and 30 s gives 3002 capped at 512.
        int capacity = sampleCapacityForLifespan(maximumLifespan / safeSpeed);
        // Zero means no world-space emitter has a usable lifespan, so any history kept for the
        // entity is discarded.
        if (capacity == 0) {
            histories.remove(context.entity());
            return null;
        }

        History history = histories.get(context.entity());
        // A capacity change, for example from a new animation speed, allocates an empty buffer and
        // drops the old samples.
        if (history == null || history.capacity() != capacity) {
            history = new History(capacity);
            histories.put(context.entity(), history);
        }
        double timeTicks = context.renderTimeTicks();
        AnimationEpoch animationEpoch = AnimationEpoch.from(timeTicks, animation);
        // Animation discontinuities make older origins invalid. Render time is normally monotonic,
        // but when it rewinds the next appended point becomes the origin of the new epoch.
        if (history.model != model
                || !animationEpoch.equals(history.animationEpoch)
                || timeTicks + 0.0001D < history.newestTime()) {
            // A new History has a null model, so its first capture always passes through here; the
            // 0.0001-tick tolerance keeps equal or nearly equal times from resetting.
            history.clear(model, animationEpoch);
        }
        // Derives the model-to-world linear part by multiplying the inverse renderer base linear
        // with the rendered pose's linear part.
        context.modelToWorldLinear(currentModelPose, modelLinear, renderedLinearScratch);
        // Recording before binding the cursor means an age of zero samples the newest entry, which
        // is this frame's pose.
        history.record(timeTicks, context.anchorX(), context.anchorY(), context.anchorZ(), modelLinear);
        return cursor.set(history, timeTicks, context.anchorX(), context.anchorY(), context.anchorZ(), modelLinear);
    }

    void release(Entity entity) {
        histories.remove(entity);
    }

    void clear() {
        histories.clear();
    }

    /**
     * Converts seconds to ticks and divides by the minimum spacing to get the most samples the
     * lifespan can span, then adds two extra slots; lifespans at or below 0.0001 s, NaN or
     * infinity yield 0.
     */
    static int sampleCapacityForLifespan(float lifespanSeconds) {
        if (!Float.isFinite(lifespanSeconds) || lifespanSeconds <= 0.0001F) {
            return 0;
        }
        double requested = Math.ceil(lifespanSeconds * TICKS_PER_SECOND / MIN_SAMPLE_INTERVAL_TICKS) + 2.0D;
        return (int) Math.min(MAX_SAMPLES, Math.max(MIN_SAMPLES, requested));
    }

    /**
     * All ribbon emitters count, but only particle emitters outside model space do.
     */
    private static float maximumHistoryLifespan(MdxRenderModel model) {
        float maximumLifespan = 0.0F;
        for (MdxRibbonEmitter emitter : model.ribbonEmitters()) {
            maximumLifespan = Math.max(maximumLifespan, emitter.lifespanSeconds());
        }
        for (MdxParticleEmitter2 emitter : model.particleEmitters()) {
            if (!emitter.isModelSpace()) {
                maximumLifespan = Math.max(maximumLifespan, emitter.lifespanSeconds());
            }
        }
        return maximumLifespan;
    }

    /** Coarse animation epoch made of the normalized animation name and its estimated start tick. */
    record AnimationEpoch(String requestedName, long startTick) {
        /**
         * Elapsed milliseconds are turned into ticks at 50 ms each: render time 1000.4 with 2000
         * ms elapsed gives 1000.4 - 40 = 960.4, rounded to 960. Rounding absorbs small frame
         * jitter, while a restart shifts the start tick. Negative elapsed time counts as 0.
         */
        static AnimationEpoch from(double renderTimeTicks, MdxAnimationSample animation) {
            long startTick = Math.round(renderTimeTicks - Math.max(0.0F, animation.elapsedMillis()) / 50.0D);
            return new AnimationEpoch(MdxRenderModel.normalizeAnimationName(animation.requestedName()), startTick);
        }
    }

    /** Reusable, zero-allocation view over one captured history during a single render submission. */
    static final class Cursor {
        private final Matrix3f currentLinear = new Matrix3f();
        private final Matrix3f inverseCurrentLinear = new Matrix3f();
        private final Vector3f transformedScratch = new Vector3f();
        private final double[] sampledAnchor = new double[3];
        private final float[] sampledLinear = new float[9];
        private History history;
        private double currentTimeTicks;
        private double currentAnchorX;
        private double currentAnchorY;
        private double currentAnchorZ;

        private Cursor set(
                History history,
                double currentTimeTicks,
                double currentAnchorX,
                double currentAnchorY,
                double currentAnchorZ,
                Matrix3f currentModelLinear
        ) {
            this.history = history;
            this.currentTimeTicks = currentTimeTicks;
            this.currentAnchorX = currentAnchorX;
            this.currentAnchorY = currentAnchorY;
            this.currentAnchorZ = currentAnchorZ;
            currentLinear.set(currentModelLinear);
            // The inverse is computed once per capture, so every transform call needs only a
            // multiply.
            inverseCurrentLinear.set(currentModelLinear).invert();
            return this;
        }

        /**
         * Maps a model-local point into absolute world coordinates in double precision, using this
         * frame's linear transform and anchor.
         */
        void writeCurrentPointToWorld(Vector3f localPoint, double[] destination, int offset) {
            currentLinear.transform(localPoint, transformedScratch);
            destination[offset] = currentAnchorX + transformedScratch.x();
            destination[offset + 1] = currentAnchorY + transformedScratch.y();
            destination[offset + 2] = currentAnchorZ + transformedScratch.z();
        }

        /**
         * The anchor is subtracted in double before the cast to float, so only the small offset
         * loses precision and large world coordinates do not.
         */
        Vector3f transformWorldPointToCurrent(double[] source, int offset, Vector3f destination) {
            destination.set(
                    (float) (source[offset] - currentAnchorX),
                    (float) (source[offset + 1] - currentAnchorY),
                    (float) (source[offset + 2] - currentAnchorZ)
            );
            return inverseCurrentLinear.transform(destination);
        }

        /**
         * Converts the age from seconds to ticks, with negative ages treated as 0, and samples the
         * history at that past time. The result is the past world position expressed in the
         * current model frame. An entity that has neither moved nor turned gets localPoint back
         * unchanged.
         */
        Vector3f transformPastPoint(float wallAgeSeconds, Vector3f localPoint, Vector3f destination) {
            history.sample(currentTimeTicks - Math.max(0.0F, wallAgeSeconds) * TICKS_PER_SECOND, sampledAnchor, sampledLinear);
            // The stored linear is column-major, so entries 0, 3 and 6 form the first row of the
            // matrix-vector product.
            float worldX = (float) (sampledAnchor[0] - currentAnchorX)
                    + sampledLinear[0] * localPoint.x()
                    + sampledLinear[3] * localPoint.y()
                    + sampledLinear[6] * localPoint.z();
            float worldY = (float) (sampledAnchor[1] - currentAnchorY)
                    + sampledLinear[1] * localPoint.x()
                    + sampledLinear[4] * localPoint.y()
                    + sampledLinear[7] * localPoint.z();
            float worldZ = (float) (sampledAnchor[2] - currentAnchorZ)
                    + sampledLinear[2] * localPoint.x()
                    + sampledLinear[5] * localPoint.y()
                    + sampledLinear[8] * localPoint.z();
            destination.set(worldX, worldY, worldZ);
            return inverseCurrentLinear.transform(destination);
        }
    }

    /**
     * Ring buffer of parallel arrays, with each slot holding one time, three anchor doubles and
     * nine linear floats.
     */
    private static final class History {
        private static final int ANCHOR_VALUES = 3;
        private static final int LINEAR_VALUES = 9;

        private final int capacity;
        private final double[] times;
        private final double[] anchors;
        private final float[] linears;
        private MdxRenderModel model;
        private AnimationEpoch animationEpoch;
        /**
         * Logical index 0 is the oldest sample at physical slot start, and logical size - 1 is the
         * newest.
         */
        private int start;
        private int size;
        /**
         * Tracked apart from the newest time because overwrites move the newest time but not this
         * one. With appends at 10.0, frames at 10.05, 10.1 and 10.15 overwrite the newest slot,
         * and 10.2 appends.
         */
        private double lastAppendTime = Double.NEGATIVE_INFINITY;

        private History(int capacity) {
            this.capacity = capacity;
            times = new double[capacity];
            anchors = new double[capacity * ANCHOR_VALUES];
            linears = new float[capacity * LINEAR_VALUES];
        }

        private int capacity() {
            return capacity;
        }

        /**
         * The arrays are not zeroed; a size of zero makes the old contents unreachable.
         */
        private void clear(MdxRenderModel model, AnimationEpoch animationEpoch) {
            this.model = model;
            this.animationEpoch = animationEpoch;
            start = 0;
            size = 0;
            lastAppendTime = Double.NEGATIVE_INFINITY;
        }

        private double newestTime() {
            return size == 0 ? Double.NEGATIVE_INFINITY : time(size - 1);
        }

        private void record(double time, double anchorX, double anchorY, double anchorZ, Matrix3f matrix) {
            if (size > 0 && time - lastAppendTime < MIN_SAMPLE_INTERVAL_TICKS) {
                write(size - 1, time, anchorX, anchorY, anchorZ, matrix);
                return;
            }
            // When full, the oldest sample is dropped by advancing start. With capacity 4, start 0
            // and size 4, start becomes 1, and logical index 3 maps to physical (1 + 3) % 4 = 0,
            // reusing the oldest slot.
            if (size == capacity) {
                start = (start + 1) % capacity;
                size--;
            }
            write(size, time, anchorX, anchorY, anchorZ, matrix);
            size++;
            lastAppendTime = time;
        }

        /**
         * Matrix entries are stored in JOML column order: m00, m01, m02 form column 0.
         */
        private void write(int logicalIndex, double time, double anchorX, double anchorY, double anchorZ, Matrix3f matrix) {
            int index = physicalIndex(logicalIndex);
            times[index] = time;
            int anchorOffset = index * ANCHOR_VALUES;
            anchors[anchorOffset] = anchorX;
            anchors[anchorOffset + 1] = anchorY;
            anchors[anchorOffset + 2] = anchorZ;
            int linearOffset = index * LINEAR_VALUES;
            linears[linearOffset] = matrix.m00();
            linears[linearOffset + 1] = matrix.m01();
            linears[linearOffset + 2] = matrix.m02();
            linears[linearOffset + 3] = matrix.m10();
            linears[linearOffset + 4] = matrix.m11();
            linears[linearOffset + 5] = matrix.m12();
            linears[linearOffset + 6] = matrix.m20();
            linears[linearOffset + 7] = matrix.m21();
            linears[linearOffset + 8] = matrix.m22();
        }

        /**
         * capture records before returning a cursor, so sampling through a Cursor sees at least
         * one sample.
         */
        private void sample(double targetTime, double[] anchorDestination, float[] linearDestination) {
            if (size == 0) {
                throw new IllegalStateException("Cannot sample empty MDX motion history");
            }
            // Targets older than the oldest sample clamp to it instead of extrapolating.
            if (size == 1 || targetTime <= time(0)) {
                copy(0, anchorDestination, linearDestination);
                return;
            }
            if (targetTime >= time(size - 1)) {
                copy(size - 1, anchorDestination, linearDestination);
                return;
            }
            // Binary search for the first logical index in [1, size - 1] whose time is at least
            // the target. It relies on times being ascending, which record keeps because capture
            // resets the history when time rewinds.
            int low = 1;
            int high = size - 1;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (time(middle) < targetTime) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            int right = low;
            int left = right - 1;
            double leftTime = time(left);
            double span = time(right) - leftTime;
            // For a left time of 10.0, right time of 10.4 and target of 10.1, the factor is 0.25;
            // near-zero spans use the left sample.
            float factor = span <= 1.0E-8D ? 0.0F : (float) ((targetTime - leftTime) / span);
            int leftAnchor = physicalIndex(left) * ANCHOR_VALUES;
            int rightAnchor = physicalIndex(right) * ANCHOR_VALUES;
            for (int index = 0; index < anchorDestination.length; index++) {
                anchorDestination[index] = anchors[leftAnchor + index]
                        + (anchors[rightAnchor + index] - anchors[leftAnchor + index]) * factor;
            }
            int leftLinear = physicalIndex(left) * LINEAR_VALUES;
            int rightLinear = physicalIndex(right) * LINEAR_VALUES;
            // Blends each of the nine entries independently, so the result is not
            // re-orthonormalised.
            for (int index = 0; index < linearDestination.length; index++) {
                linearDestination[index] = linears[leftLinear + index]
                        + (linears[rightLinear + index] - linears[leftLinear + index]) * factor;
            }
        }

        private double time(int logicalIndex) {
            return times[physicalIndex(logicalIndex)];
        }

        private void copy(int logicalIndex, double[] anchorDestination, float[] linearDestination) {
            System.arraycopy(anchors, physicalIndex(logicalIndex) * ANCHOR_VALUES, anchorDestination, 0, anchorDestination.length);
            System.arraycopy(linears, physicalIndex(logicalIndex) * LINEAR_VALUES, linearDestination, 0, linearDestination.length);
        }

        /**
         * Maps an oldest-first logical index to an array slot by wrapping around capacity.
         */
        private int physicalIndex(int logicalIndex) {
            return (start + logicalIndex) % capacity;
        }
    }
}
