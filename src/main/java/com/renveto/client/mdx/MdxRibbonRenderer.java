package com.renveto.client.mdx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxMaterial;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxRibbonEmitter;
import com.renveto.mdx.model.MdxSequence;
import com.renveto.mdx.render.MdxAnimationSampler;
import com.renveto.mdx.render.MdxPose;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws MDX ribbon emitters as textured streaks.
 *
 * <p>Ribbon ends are sampled from the same animation pose and transformed through the same bone matrices
 * as the model, which keeps the ribbon attached to its bone. When an entity motion history is available,
 * each ribbon end is then transformed through the entity movement between its emission time and the
 * current frame. When an entity trail is captured, the current quads are retained in world space and
 * trimmed from their oldest ends while a frozen snapshot is drained.
 * The renderer uses preallocated scratch vectors, bounded retained trail storage and one reusable
 * historical pose workspace.</p>
 */
final class MdxRibbonRenderer {
    private static final int DEFAULT_FRAME_SEGMENT_BUDGET = 4_096;
    private static final float WC3_EMISSION_MULTIPLIER = 10.5F;

    /**
     * Caps the number of historical poses sampled and quads emitted for one ribbon emitter.
     */
    private static final int MAX_SEGMENTS_PER_EMITTER = 256;
    /**
     * Caps all ribbon quads emitted for one model in one frame, across all of its emitters.
     */
    private static final int MAX_SEGMENTS_PER_MODEL = 768;
    private final MdxAnimationSampler historySampler = new MdxAnimationSampler();
    private final Vector3f emitterColor = new Vector3f();
    private final Vector4f materialColor = new Vector4f();
    private final Vector3f pivot = new Vector3f();
    private final Vector3f localAbove = new Vector3f();
    private final Vector3f localBelow = new Vector3f();
    private final Vector3f newerAbove = new Vector3f();
    private final Vector3f newerBelow = new Vector3f();
    private final Vector3f olderAbove = new Vector3f();
    private final Vector3f olderBelow = new Vector3f();
    private final Vector3f frozenNewerAbove = new Vector3f();
    private final Vector3f frozenNewerBelow = new Vector3f();
    private final Vector3f frozenOlderAbove = new Vector3f();
    private final Vector3f frozenOlderBelow = new Vector3f();
    private final Map<Entity, TrailState> trailStates = new WeakHashMap<>();
    private final MdxRibbonFrameBudget frameBudget = new MdxRibbonFrameBudget(DEFAULT_FRAME_SEGMENT_BUDGET);

    /**
     * Starts the quad budget shared by visible ribbon renderers for one frame.
     *
     * @param segmentBudget maximum number of emitted quads across all visible emitters
     */
    void beginFrame(final int segmentBudget) {
        frameBudget.beginFrame(segmentBudget);
    }

    /** Discards the retained trail state associated with an entity. */
    void release(final Entity entity) {
        trailStates.remove(entity);
    }

    /** Discards every retained trail. */
    void clear() {
        trailStates.clear();
    }

    /**
     * Emits every visible ribbon emitter for the sampled frame.
     *
     * @param model          MDX geometry, materials, bones and emitters
     * @param animation      Absolute animation time, used to recover emission-time poses
     * @param frame          Current sequence/global animation times
     * @param currentPose    Current sampled bone transforms
     * @param outputPose     Current normal/model transform for the vertex consumer
     * @param bufferSource    Minecraft batched render output
     * @param packedLight    Light for non-full-bright ribbons
     * @param packedOverlay   Overlay packed coordinates
     * @param density         Sampling density; lower values sample fewer emission stations
     * @param opacity         Model opacity from 0 to 1
     * @param entityMotion    Entity movement history, or {@code null} when none is available
     * @param entity          Live entity used as the retained-trail identity, or {@code null} when the model has no entity context
     * @param captureTrail    Whether this call participates in retained-trail capture
     * @param freezeCapture   Whether the retained snapshot must remain unchanged for this frame
     * @param renderFrozenSnapshot Whether the retained snapshot is drawn
     * @param ribbonOnly      Whether this call only draws the retained ribbon state
     * @param drainProgress   Normalized amount of the retained trail to hide, from 0 to 1
     */
    void render(
        final MdxRenderModel model,
        final MdxAnimationSample animation,
        final MdxAnimationFrame frame,
        final MdxPose currentPose,
        final PoseStack.Pose outputPose,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final int packedOverlay,
        final float density,
        final float opacity,
        @Nullable final MdxEntityMotionHistory.Cursor entityMotion,
        @Nullable final Entity entity,
        final boolean captureTrail,
        final boolean freezeCapture,
        final boolean renderFrozenSnapshot,
        final boolean ribbonOnly,
        final float drainProgress
    ) {
        // An entity render that is not capturing (and not a ribbon-only pass) drops any retained
        // trail, so a trail never resumes from a stale snapshot after capture stops.
        if (entity != null && !captureTrail && !ribbonOnly) {
            trailStates.remove(entity);
        }
        // A fully drained ribbon-only pass has nothing left to show, so its state is released here
        // rather than kept until the entity is collected.
        if (entity != null && ribbonOnly && clamp01(drainProgress) >= 1.0F) {
            trailStates.remove(entity);
            return;
        }
        // Checked after the release steps above so that an invisible model or one without emitters
        // still discards stale trails.
        if (model.ribbonEmitters().isEmpty() || opacity <= 0.0001F) {
            return;
        }
        // Retained trails need both an entity identity and a motion history, because snapshots are
        // stored in world space through the motion cursor; without either, nothing is retained.
        final TrailState trailState = captureTrail && entity != null && entityMotion != null
            ? trailStates.computeIfAbsent(entity, ignored -> new TrailState())
            : null;
        // The frozen snapshot is drawn before the new capture starts, so it shows the previous
        // frame's trail while the working snapshot is being refilled.
        if (shouldRenderFrozenSnapshot(captureTrail, renderFrozenSnapshot) && trailState != null) {
            renderFrozenTrail(trailState.active, model, outputPose, bufferSource, packedLight, packedOverlay, opacity, drainProgress, entityMotion);
        }
        if (ribbonOnly) {
            // Ribbon-only calls draw just the retained trail.
            return;
        }
        // A frozen capture keeps the active snapshot unchanged; only non-frozen, non-ribbon-only
        // captures write into the working buffer.
        final RibbonSnapshot capture = trailState == null
            || !shouldCaptureSnapshot(captureTrail, ribbonOnly, freezeCapture)
            ? null
            : trailState.beginCapture(model);
        int emittedSegments = 0;
        for (final MdxRibbonEmitter emitter : model.ribbonEmitters()) {
            if (emittedSegments >= MAX_SEGMENTS_PER_MODEL) {
                break;
            }
            // An out-of-range bone index ends the loop for all remaining emitters, not just this
            // one.
            if (emitter.boneIndex() < 0 || emitter.boneIndex() >= currentPose.boneCount()) {
                break;
            }

            final MdxSequence sequence = frame.sequence();
            final float sequenceElapsed = frame.sequenceTimeMillis();
            final float globalElapsed = frame.globalTimeMillis();
            float visibility = clamp01(emitter.visibility(sequence, sequenceElapsed, globalElapsed));
            float lifespan = emitter.lifespanSeconds();
            // Example: an emission rate of 2 gives 21 stations per second, so with density 1 each
            // segment spans about 0.048 s.
            float rate = emitter.emissionRate() * WC3_EMISSION_MULTIPLIER;
            if (visibility <= 0.0001F || lifespan <= 0.0001F || rate <= 0.0001F) {
                continue;
            }

            // Density maps to an integer station stride: 1 gives step 1, 0.5 gives step 2, 0.3
            // gives step 3; density is floored at 0.01, so the stride never exceeds 100.
            final int sampleStep = Math.max(1, Math.round(1.0F / Math.max(0.01F, density)));
            final float segmentSeconds = sampleStep / rate;
            // The trail cannot be longer than the global time already elapsed, so it grows in from
            // zero length after the clock starts.
            final float aliveSeconds = Math.min(lifespan, Math.max(0.0F, globalElapsed * 0.001F));
            // Example: lifespan 1 s, rate 21, step 1 gives floor(1 / 0.0476) = 21 segments, which
            // stays under the per-emitter cap of 256.
            int emitted = Math.min(MAX_SEGMENTS_PER_EMITTER, (int) Math.floor(aliveSeconds / segmentSeconds));
            // Caps this emitter at what remains of the per-model allowance, so the model total
            // never exceeds MAX_SEGMENTS_PER_MODEL.
            emitted = Math.min(emitted, MAX_SEGMENTS_PER_MODEL - emittedSegments);
            // An emitter with no segment yet is skipped without ending the loop.
            if (emitted <= 0) {
                continue;
            }
            final MdxMaterial material = emitter.material();
            material.color(sequence, sequenceElapsed, globalElapsed, materialColor);
            emitter.color(sequence, sequenceElapsed, globalElapsed, emitterColor);
            final float baseAlpha = emitter.alpha(sequence, sequenceElapsed, globalElapsed);
            final float alpha = clamp01(baseAlpha * materialColor.w * visibility * opacity);
            if (alpha <= 0.0001F) {
                continue;
            }

            // The shared frame budget may grant fewer segments than requested; once it is
            // exhausted, later emitters get nothing, so the loop stops.
            emitted = frameBudget.claim(emitted);
            if (emitted <= 0) {
                break;
            }

            final int red = channel(emitterColor.x * materialColor.x);
            final int green = channel(emitterColor.y * materialColor.y);
            final int blue = channel(emitterColor.z * materialColor.z);
            final int quadAlpha = channel(alpha);
            final var texture = material.texture(sequence, sequenceElapsed, globalElapsed);
            final VertexConsumer consumer = bufferSource.getBuffer(renderType(material, texture, alpha));
            final int renderedLight = material.fullBright() ? LightTexture.FULL_BRIGHT : packedLight;
            // -1 marks "no capture"; addSegment is only reached when capture is non-null, so the
            // -1 is never used as an index.
            final int captureGroup = capture == null
                ? -1
                : capture.beginGroup(material, texture, red, green, blue, quadAlpha, material.fullBright());
            final int tile = emitter.textureSlot(sequence, sequenceElapsed, globalElapsed);
            final int columns = emitter.columns();
            final int rows = emitter.rows();
            // The texture slot indexes a columns-by-rows sprite sheet. Example: with 4 columns and
            // 2 rows, tile 5 is column 1, row 1, and the modulo on rows wraps any tile past the
            // sheet.
            final int column = tile % columns;
            final int row = (tile / columns) % rows;
            final float v0 = (float) row / rows;
            final float v1 = (row + 1.0F) / rows;

            // The two endpoints sit heightAbove above and heightBelow below the bone pivot. Negative heights
            // place the corresponding endpoint on the other side.
            sampleEndpoints(model, emitter, currentPose, frame, 0.0F, 0.0F, entityMotion, newerAbove, newerBelow);
            // Each pass reuses the previous older endpoints as the next newer ones, so adjacent
            // quads share edges and each past pose is sampled only once.
            for (int segment = 0; segment < emitted; segment++) {
                final float age = (segment + 1) * segmentSeconds;
                // Age is converted from trail seconds to animation milliseconds through the
                // playback speed, and clamped at 0 so early frames resolve to the start instead of
                // negative time.
                final float pastAnimationElapsed = Math.max(0.0F, animation.elapsedMillis() - (age * 1000.0F / animation.speed()));
                final MdxAnimationFrame pastFrame = MdxAnimationFrame.resolve(model, animation, pastAnimationElapsed);
                // The sampler's reusable workspace is overwritten on every call, so pastPose is
                // only valid until the next sampleReusable call.
                final MdxPose pastPose = historySampler.sampleReusable(model, pastFrame);
                // Gravity uses the trail age, while the entity motion lookup uses the wall-clock
                // age (age / speed), so faster playback looks back over less real movement.
                sampleEndpoints(model, emitter, pastPose, pastFrame, age, age / animation.speed(), entityMotion, olderAbove, olderBelow);
                // U runs from the newest to the oldest end within the tile's column. Example: 4
                // segments in column 0 of 2 columns gives segment 1 a span from 0.125 to 0.25.
                final float u0 = (column + (float) segment / emitted) / columns;
                final float u1 = (column + (segment + 1.0F) / emitted) / columns;
                emitQuad(outputPose, consumer, newerAbove, newerBelow, olderAbove, olderBelow, u0, u1, v0, v1, red, green, blue, quadAlpha, renderedLight, packedOverlay);
                if (capture != null) {
                    capture.addSegment(captureGroup, entityMotion, newerAbove, newerBelow, olderAbove, olderBelow, u0, u1, v0, v1);
                }
                newerAbove.set(olderAbove);
                newerBelow.set(olderBelow);
            }
            emittedSegments += emitted;
        }
        if (capture != null) {
            // Called only after a capture was started; an empty capture keeps the previous active
            // snapshot (see finishCapture).
            trailState.finishCapture();
        }
    }

    private void renderFrozenTrail(
        final RibbonSnapshot snapshot,
        final MdxRenderModel model,
        final PoseStack.Pose outputPose,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final int packedOverlay,
        final float opacity,
        final float drainProgress,
        final MdxEntityMotionHistory.Cursor entityMotion
    ) {
        final float clampedProgress = clamp01(drainProgress);
        // A snapshot taken from a different model is not drawn, since its material and texture
        // groups belong to that model.
        if (snapshot.model != model || snapshot.segmentCount == 0 || clampedProgress >= 1.0F) {
            return;
        }
        final float retainedFraction = 1.0F - clampedProgress;
        for (int group = 0; group < snapshot.groupCount; group++) {
            final int length = snapshot.groupLengths[group];
            // Fades with the drain as well as with opacity. Example: a stored alpha of 255 at
            // opacity 1 and drain 0.5 gives 128.
            final int alpha = channel((snapshot.alphas[group] / 255.0F) * opacity * retainedFraction);
            if (alpha == 0) {
                continue;
            }
            // Frozen trails draw from the same frame budget as live emitters; once the budget is
            // spent, no further groups are drawn.
            final int retained = frameBudget.claim(retainedSegmentCount(length, clampedProgress));
            if (retained == 0) {
                return;
            }
            final MdxMaterial material = snapshot.materials[group];
            final var texture = snapshot.textures[group];
            final VertexConsumer consumer = bufferSource.getBuffer(renderType(
                material,
                texture,
                alpha / 255.0F));
            final int light = snapshot.fullBright[group] ? LightTexture.FULL_BRIGHT : packedLight;
            // The snapshot stores world-space positions; each is transformed back into the current entity
            // frame right before drawing.
            final int firstSegment = snapshot.groupStarts[group];
            // Only the first segments of each group are kept, and those are the newest, so
            // draining trims the trail from its oldest end.
            final int visibleEnd = firstSegment + retained;
            for (int segment = firstSegment; segment < visibleEnd; segment++) {
                final int position = segment * RibbonSnapshot.POSITION_VALUES_PER_SEGMENT;
                // The stored order is newer-upper, newer-lower, older-lower, older-upper, matching
                // addSegment; offset 9 is therefore the older upper point.
                entityMotion.transformWorldPointToCurrent(snapshot.worldPositions, position, frozenNewerAbove);
                entityMotion.transformWorldPointToCurrent(snapshot.worldPositions, position + 3, frozenNewerBelow);
                entityMotion.transformWorldPointToCurrent(snapshot.worldPositions, position + 6, frozenOlderBelow);
                entityMotion.transformWorldPointToCurrent(snapshot.worldPositions, position + 9, frozenOlderAbove);
                final int texturePosition = segment * RibbonSnapshot.UV_VALUES_PER_SEGMENT;
                emitQuad(
                    outputPose,
                    consumer,
                    frozenNewerAbove,
                    frozenNewerBelow,
                    frozenOlderAbove,
                    frozenOlderBelow,
                    snapshot.uvs[texturePosition],
                    snapshot.uvs[texturePosition + 1],
                    snapshot.uvs[texturePosition + 2],
                    snapshot.uvs[texturePosition + 3],
                    snapshot.reds[group],
                    snapshot.greens[group],
                    snapshot.blues[group],
                    alpha,
                    light,
                    packedOverlay);
            }
        }
    }

    /**
     * Converts a snapshot group length and normalized drain progress into quads to retain. Ceiling rounding
     * keeps a partially drained quad visible through fractional frames, so the trail is never shortened early.
     */
    static int retainedSegmentCount(final int groupLength, final float drainProgress) {
        // Example: 10 segments at drain 0.35 keep ceil(6.5) = 7.
        if (groupLength <= 0) {
            return 0;
        }
        final float retainedFraction = 1.0F - clamp01(drainProgress);
        return Math.min(groupLength, (int) Math.ceil(groupLength * retainedFraction));
    }

    static boolean shouldCaptureSnapshot(
        final boolean captureTrail,
        final boolean ribbonOnly,
        final boolean freezeCapture
    ) {
        // The retained snapshot is overwritten only by full, unfrozen capture passes.
        return captureTrail && !ribbonOnly && !freezeCapture;
    }

    static boolean shouldRenderFrozenSnapshot(final boolean captureTrail, final boolean renderFrozenSnapshot) {
        return captureTrail && renderFrozenSnapshot;
    }

    private void sampleEndpoints(
        final MdxRenderModel model,
        final MdxRibbonEmitter emitter,
        final MdxPose pose,
        final MdxAnimationFrame frame,
        final float ageSeconds,
        final float wallAgeSeconds,
        final MdxEntityMotionHistory.Cursor entityMotion,
        final Vector3f upper,
        final Vector3f lower
    ) {
        final MdxSequence sequence = frame.sequence();
        final float sequenceElapsed = frame.sequenceTimeMillis();
        final float globalElapsed = frame.globalTimeMillis();
        model.bones().get(emitter.boneIndex()).pivot(pivot);
        // heightBelow is subtracted, so a positive value moves the lower endpoint downward.
        localAbove.set(pivot).add(0.0F, emitter.heightAbove(sequence, sequenceElapsed, globalElapsed), 0.0F);
        localBelow.set(pivot).add(0.0F, -emitter.heightBelow(sequence, sequenceElapsed, globalElapsed), 0.0F);

        // The same bone matrix as the mesh is used, so the ribbon follows the animated bone at the
        // pose's time.
        final Matrix4f pastBone = pose.boneMatrix(emitter.boneIndex());
        pastBone.transformPosition(localAbove, upper);
        pastBone.transformPosition(localBelow, lower);
        // The drop grows linearly with age in model units along y, before the entity motion is
        // applied.
        final float gravityDrop = emitter.gravity() * ageSeconds;
        upper.y -= gravityDrop;
        lower.y -= gravityDrop;
        if (entityMotion != null) {
            // Move each endpoint by the entity motion since its emission time.
            entityMotion.transformPastPoint(wallAgeSeconds, upper, upper);
            entityMotion.transformPastPoint(wallAgeSeconds, lower, lower);
        }
    }

    private static void emitQuad(
        final PoseStack.Pose pose,
        final VertexConsumer consumer,
        final Vector3f newerUpper,
        final Vector3f newerLower,
        final Vector3f olderUpper,
        final Vector3f olderLower,
        final float u0,
        final float u1,
        final float v0,
        final float v1,
        final int red,
        final int green,
        final int blue,
        final int alpha,
        final int light,
        final int overlay
    ) {
        // Two triangles with consistent winding: newer-upper, newer-lower, older-lower, then
        // newer-upper, older-lower, older-upper.
        vertex(pose, consumer, newerUpper, u0, v0, red, green, blue, alpha, light, overlay);
        vertex(pose, consumer, newerLower, u0, v1, red, green, blue, alpha, light, overlay);
        vertex(pose, consumer, olderLower, u1, v1, red, green, blue, alpha, light, overlay);
        vertex(pose, consumer, newerUpper, u0, v0, red, green, blue, alpha, light, overlay);
        vertex(pose, consumer, olderLower, u1, v1, red, green, blue, alpha, light, overlay);
        vertex(pose, consumer, olderUpper, u1, v0, red, green, blue, alpha, light, overlay);
    }

    private static void vertex(
        final PoseStack.Pose pose,
        final VertexConsumer consumer,
        final Vector3f position,
        final float u,
        final float v,
        final int red,
        final int green,
        final int blue,
        final int alpha,
        final int light,
        final int overlay
    ) {
        consumer.addVertex(pose.pose(), position.x, position.y, position.z)
            .setColor(red, green, blue, alpha)
            .setUv(u, v)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Double-buffers snapshots: capture fills working while active can still be drawn, and a
     * non-empty capture swaps the two.
     */
    private static final class TrailState {
        private RibbonSnapshot active = new RibbonSnapshot();
        private RibbonSnapshot working = new RibbonSnapshot();

        private RibbonSnapshot beginCapture(final MdxRenderModel model) {
            if (active.model != null && active.model != model) {
                // A different model identity invalidates the retained trail.
                active.clear(null);
            }
            working.clear(model);
            return working;
        }

        private void finishCapture() {
            // An empty capture keeps the last non-empty trail, so a frame that emits nothing does
            // not erase the retained trail.
            if (working.segmentCount == 0) {
                return;
            }
            final RibbonSnapshot previous = active;
            active = working;
            working = previous;
        }
    }

    /**
     * Stores emitted quad vertices in world space with matching material runs. Positions are retained as
     * three double coordinates per endpoint, while UV coordinates retain the sprite sheet tile. Snapshots
     * are reused and grow only up to the per-model segment cap.
     */
    private static final class RibbonSnapshot {
        private static final int POSITION_VALUES_PER_SEGMENT = 12;
        private static final int UV_VALUES_PER_SEGMENT = 4;
        private MdxRenderModel model;
        private int segmentCount;
        private int groupCount;
        private double[] worldPositions = new double[16 * POSITION_VALUES_PER_SEGMENT];
        private float[] uvs = new float[16 * UV_VALUES_PER_SEGMENT];
        private int[] groupStarts = new int[4];
        private int[] groupLengths = new int[4];
        private MdxMaterial[] materials = new MdxMaterial[4];
        private Wc3Id[] textures = new Wc3Id[4];
        private int[] reds = new int[4];
        private int[] greens = new int[4];
        private int[] blues = new int[4];
        private int[] alphas = new int[4];
        private boolean[] fullBright = new boolean[4];

        /**
         * Passing null detaches the snapshot from its model, so renderFrozenTrail skips it until a
         * new capture is made.
         */
        private void clear(@Nullable final MdxRenderModel newModel) {
            // Drop material and texture references so cleared groups do not keep them alive.
            for (int group = 0; group < groupCount; group++) {
                materials[group] = null;
                textures[group] = null;
            }
            model = newModel;
            segmentCount = 0;
            groupCount = 0;
        }

        private int beginGroup(
            final MdxMaterial material,
            final Wc3Id texture,
            final int red,
            final int green,
            final int blue,
            final int alpha,
            final boolean isFullBright
        ) {
            // Groups are stored in emitter order; each one owns the consecutive run of segments
            // starting at segmentCount.
            ensureGroupCapacity(groupCount + 1);
            final int capturedGroup = groupCount++;
            groupStarts[capturedGroup] = segmentCount;
            groupLengths[capturedGroup] = 0;
            materials[capturedGroup] = material;
            textures[capturedGroup] = texture;
            reds[capturedGroup] = red;
            greens[capturedGroup] = green;
            blues[capturedGroup] = blue;
            alphas[capturedGroup] = alpha;
            fullBright[capturedGroup] = isFullBright;
            return capturedGroup;
        }

        private void addSegment(
            final int capturedGroup,
            final MdxEntityMotionHistory.Cursor entityMotion,
            final Vector3f newerUpper,
            final Vector3f newerLower,
            final Vector3f olderUpper,
            final Vector3f olderLower,
            final float u0,
            final float u1,
            final float v0,
            final float v1
        ) {
            ensureSegmentCapacity(segmentCount + 1);
            final int position = segmentCount * POSITION_VALUES_PER_SEGMENT;
            // The motion cursor converts current-frame points into world space, so the retained
            // trail stays fixed in the world while the entity moves.
            entityMotion.writeCurrentPointToWorld(newerUpper, worldPositions, position);
            entityMotion.writeCurrentPointToWorld(newerLower, worldPositions, position + 3);
            entityMotion.writeCurrentPointToWorld(olderLower, worldPositions, position + 6);
            entityMotion.writeCurrentPointToWorld(olderUpper, worldPositions, position + 9);
            final int texturePosition = segmentCount * UV_VALUES_PER_SEGMENT;
            uvs[texturePosition] = u0;
            uvs[texturePosition + 1] = u1;
            uvs[texturePosition + 2] = v0;
            uvs[texturePosition + 3] = v1;
            groupLengths[capturedGroup]++;
            segmentCount++;
        }

        private void ensureSegmentCapacity(final int requiredSegments) {
            final int currentSegmentCapacity = worldPositions.length / POSITION_VALUES_PER_SEGMENT;
            if (requiredSegments <= currentSegmentCapacity) {
                return;
            }

            // Grow by doubling, bounded by the per-model segment cap; grown arrays are kept for reuse.
            final int segmentCapacity = Math.min(MAX_SEGMENTS_PER_MODEL, Math.max(requiredSegments, currentSegmentCapacity * 2));
            final double[] expandedPositions = new double[segmentCapacity * POSITION_VALUES_PER_SEGMENT];
            System.arraycopy(worldPositions, 0, expandedPositions, 0, segmentCount * POSITION_VALUES_PER_SEGMENT);
            worldPositions = expandedPositions;

            final float[] expandedUvs = new float[segmentCapacity * UV_VALUES_PER_SEGMENT];
            System.arraycopy(uvs, 0, expandedUvs, 0, segmentCount * UV_VALUES_PER_SEGMENT);
            uvs = expandedUvs;
        }

        private void ensureGroupCapacity(final int requiredGroups) {
            if (requiredGroups <= groupStarts.length) {
                return;
            }
            // Group arrays have no cap; there is one group per emitter that passes the visibility
            // and budget checks.
            final int groupCapacity = Math.max(requiredGroups, groupStarts.length * 2);
            groupStarts = copyOf(groupStarts, groupCapacity);
            groupLengths = copyOf(groupLengths, groupCapacity);
            materials = copyOf(materials, groupCapacity);
            textures = copyOf(textures, groupCapacity);
            reds = copyOf(reds, groupCapacity);
            greens = copyOf(greens, groupCapacity);
            blues = copyOf(blues, groupCapacity);
            alphas = copyOf(alphas, groupCapacity);
            fullBright = copyOf(fullBright, groupCapacity);
        }

        private static int[] copyOf(final int[] source, final int length) {
            final int[] destination = new int[length];
            System.arraycopy(source, 0, destination, 0, source.length);
            return destination;
        }

        private static boolean[] copyOf(final boolean[] source, final int length) {
            final boolean[] destination = new boolean[length];
            System.arraycopy(source, 0, destination, 0, source.length);
            return destination;
        }

        private static MdxMaterial[] copyOf(final MdxMaterial[] source, final int length) {
            final MdxMaterial[] destination = new MdxMaterial[length];
            System.arraycopy(source, 0, destination, 0, source.length);
            return destination;
        }

        private static Wc3Id[] copyOf(final Wc3Id[] source, final int length) {
            final Wc3Id[] destination = new Wc3Id[length];
            System.arraycopy(source, 0, destination, 0, source.length);
            return destination;
        }
    }

    private static RenderType renderType(final MdxMaterial material, final Wc3Id texture, final float alpha) {
        if (material.blendMode() == MdxBlendMode.ADDITIVE) {
            return MdxRenderTypes.additive(texture, true);
        }
        // Any alpha below full opacity forces translucent blending, so faded cutout materials are
        // not drawn as hard-edged quads.
        if (material.blendMode() == MdxBlendMode.TRANSLUCENT || alpha < 0.9999F) {
            return MdxRenderTypes.translucent(texture, true);
        }
        return MdxRenderTypes.cutout(texture, true);
    }

    private static int channel(final float value) {
        return Math.round(clamp01(value) * 255.0F);
    }

    private static float clamp01(final float value) {
        // NaN and infinite values become 0, which makes channels and alphas built from bad
        // animation data fully transparent.
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
