/*
 * Turns one render request into vertices in a fixed order: resolve the animation frame, sample and
 * billboard the bone pose against the current view, find the camera's axes in model space, then
 * draw meshes, ribbons and PRE2 particles. The single instance reuses its samplers, scratch
 * vectors and growable skinned-vertex array across calls, so calls must not overlap or nest.
 * Per-entity trails and motion history outlive a call inside the ribbon renderer and motion
 * history. beginFrame sets the shared ribbon budget, and releaseEntity or clearEntityState drop
 * the kept state.
 */
package com.renveto.client.mdx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.model.MdxMaterial;
import com.renveto.mdx.model.MdxMesh;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxParticleUvInterval;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;
import com.renveto.mdx.render.MdxAnimationSampler;
import com.renveto.mdx.render.MdxBillboardPose;
import com.renveto.mdx.render.MdxMeshFrame;
import com.renveto.mdx.render.MdxParticleEmission;
import com.renveto.mdx.render.MdxParticleRandom;
import com.renveto.mdx.render.MdxParticleTimeline;
import com.renveto.mdx.render.MdxPose;
import com.renveto.mdx.render.MdxRenderRequest;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws MDX render requests with skinning done on the CPU: meshes at the sampled bone matrices,
 * PRE2 particles evaluated statelessly from their spawn schedule, and ribbons through
 * {@link MdxRibbonRenderer}. Models whose metadata asks for a foreground effect draw into the
 * foreground buffers instead of the ordinary ones. Render thread only.
 */
public final class CpuSkinnedMdxRenderBackend implements MdxRenderBackend {
    /**
     * The private constructor keeps this the only instance, so every render call shares the
     * scratch fields below.
     */
    public static final CpuSkinnedMdxRenderBackend INSTANCE = new CpuSkinnedMdxRenderBackend();

    /** Caps the particles drawn for one emitter in one frame, newest first. */
    private static final int MAX_PARTICLES_PER_EMITTER = 512;

    private final MdxAnimationSampler sampler = new MdxAnimationSampler();
    /**
     * A second sampler for spawn-time bone matrices, so sampling a particle's spawn time does not
     * go through the sampler that produced this frame's pose.
     */
    private final MdxAnimationSampler spawnSampler = new MdxAnimationSampler();
    private final MdxBillboardPose billboardPose = new MdxBillboardPose();
    private final MdxMeshFrame meshFrame = new MdxMeshFrame();
    private final MdxParticleEmission emission = new MdxParticleEmission();
    private final MdxParticleTimeline timeline = new MdxParticleTimeline();
    /**
     * Filled by resolveScaledElapsed with the sequence and clocks at one particle's spawn, then
     * read by emitParticle; it holds only the particle currently being drawn.
     */
    private final MdxParticleTimeline.Resolved spawn = new MdxParticleTimeline.Resolved();
    private final MdxRibbonRenderer ribbons = new MdxRibbonRenderer();
    private final MdxEntityMotionHistory motionHistory = new MdxEntityMotionHistory();
    /**
     * The model-view matrix times the output pose; inverseLinear below keeps only its 3x3 part,
     * inverted, to map view axes back into model space.
     */
    private final Matrix4f view = new Matrix4f();
    private final Matrix3f inverseLinear = new Matrix3f();
    private final Vector3f cameraRight = new Vector3f();
    private final Vector3f cameraUp = new Vector3f();
    private final Vector3f cameraForward = new Vector3f();
    private final Vector3f position = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f side = new Vector3f();
    private final Vector3f tail = new Vector3f();
    private final Vector3f color = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    /**
     * Six floats per vertex: position x, y, z then normal x, y, z. It only ever grows to fit the
     * largest mesh seen, so entries past the current mesh's vertex count are left over from
     * earlier meshes.
     */
    private float[] skinned = new float[0];

    private CpuSkinnedMdxRenderBackend() {
    }

    /** Starts a frame with the ribbon quad budget shared by every model drawn in it. */
    public void beginFrame(final int segmentBudget) {
        this.ribbons.beginFrame(segmentBudget);
    }

    /** Drops the retained trail and motion history of an entity that left the level. */
    public void releaseEntity(final Entity entity) {
        // Ribbons and motion history keep separate per-entity state, so both are told to drop it.
        this.ribbons.release(entity);
        this.motionHistory.release(entity);
    }

    /** Drops every entity's retained trail and motion history. */
    public void clearEntityState() {
        this.ribbons.clear();
        this.motionHistory.clear();
    }

    @Override
    public void render(final MdxRenderRequest request, final PoseStack poseStack, final MultiBufferSource bufferSource,
                       @Nullable final MdxEntityRenderContext context) {
        final MdxRenderModel model = request.model();
        final MdxAnimationSample animation = request.animation();
        // The swapped buffer source is a different object, and the particle pass below compares
        // against bufferSource to turn on the depth cutout.
        final MultiBufferSource buffers = model.foregroundEffect()
                ? MdxForegroundRenderer.INSTANCE.buffersFor(bufferSource) : bufferSource;
        final PoseStack.Pose outputPose = poseStack.last();
        // Resolved once and shared by meshes, ribbons and texture lookups, so all parts of the
        // model agree on the sequence and clocks.
        final MdxAnimationFrame frame = MdxAnimationFrame.resolve(model, animation, animation.elapsedMillis());
        // The pose as the camera sees it: the host keeps the view rotation in the model-view matrix.
        this.view.set(RenderSystem.getModelViewMatrix()).mul(outputPose.pose());
        // Billboarded bones are turned using this frame's view, so the pose is rebuilt on every
        // call.
        final MdxPose pose = this.billboardPose.apply(model, this.sampler.sampleReusable(model, frame), this.view);
        // The camera's axes in model space, for particles that face the viewer.
        this.inverseLinear.set(this.view).invert();
        // Normalising strips any model scale from the axes: after a poseStack scale of 2 each
        // inverted axis has length 0.5 and is brought back to 1.
        this.inverseLinear.transform(1.0F, 0.0F, 0.0F, this.cameraRight).normalize();
        this.inverseLinear.transform(0.0F, 1.0F, 0.0F, this.cameraUp).normalize();
        this.inverseLinear.transform(0.0F, 0.0F, 1.0F, this.cameraForward).normalize();

        // Ribbon-only requests, used while a trail lingers, skip meshes here and particles below
        // but still draw ribbons.
        if (!request.ribbonOnly()) {
            renderMeshes(request, model, frame, pose, outputPose, buffers);
        }
        // Motion history is captured only with an entity context; with none, the cursor is null
        // and world-space particles stay with the current pose.
        final MdxEntityMotionHistory.Cursor motion = context == null
                ? null : this.motionHistory.capture(model, animation, context, outputPose.pose());
        // Ribbons draw for every request, and the request's capture, freeze, frozen-overlay,
        // ribbon-only and drain values pass straight through.
        this.ribbons.render(model, animation, frame, pose, outputPose, buffers, request.packedLight(), request.packedOverlay(),
                1.0F, request.ribbonOpacity(), motion, context == null ? null : context.entity(),
                request.captureRibbonTrail(), request.freezeRibbonTrailCapture(), request.renderFrozenRibbonTrail(),
                request.ribbonOnly(), request.ribbonDrainProgress());
        if (!request.ribbonOnly()) {
            renderParticles(request, model, animation, pose, outputPose, buffers, buffers != bufferSource, motion);
        }
    }

    private void renderMeshes(final MdxRenderRequest request, final MdxRenderModel model, final MdxAnimationFrame frame,
                              final MdxPose pose, final PoseStack.Pose outputPose, final MultiBufferSource buffers) {
        // prepare works out each mesh's colour for this frame from detail and opacity; a null
        // colour below skips the mesh before any skinning work.
        this.meshFrame.prepare(model, frame, request.detail(), request.opacity());
        for (final MdxMesh mesh : model.meshes()) {
            final Vector4f meshColor = this.meshFrame.color(mesh);
            if (meshColor == null) {
                continue;
            }
            skin(mesh, pose);
            final MdxMaterial material = mesh.material();
            // The texture may change over time, so it is looked up per mesh per frame from the
            // resolved sequence and clocks.
            final Wc3Id texture = material.texture(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis());
            // A faded opaque layer must blend, or it would draw as a hard-edged cutout.
            final VertexConsumer consumer = buffers.getBuffer(switch (material.blendMode()) {
                case ADDITIVE -> MdxRenderTypes.additive(texture, material.twoSided());
                case TRANSLUCENT -> MdxRenderTypes.translucent(texture, material.twoSided());
                // A mesh colour alpha of 0.5 picks the translucent type; 1.0 keeps the cutout
                // type.
                default -> meshColor.w < 0.9999F
                        ? MdxRenderTypes.translucent(texture, material.twoSided())
                        : MdxRenderTypes.cutout(texture, material.twoSided());
            });
            final int light = material.fullBright() ? LightTexture.FULL_BRIGHT : request.packedLight();
            // Channels are clamped and rounded once per mesh, since every vertex of the mesh
            // shares them.
            final int red = channel(meshColor.x);
            final int green = channel(meshColor.y);
            final int blue = channel(meshColor.z);
            final int alpha = channel(meshColor.w);
            final float[] uvs = mesh.uvs();
            // Each vertex index i reads skinned at 6 * i and uvs at 2 * i; index 4 reads
            // skinned[24..29] and uvs[8..9], and an index listed twice is emitted twice.
            for (final int vertex : mesh.triangles()) {
                final int offset = vertex * 6;
                // Skinned positions are in model space; the pose matrix moves them into the output
                // space, and setNormal uses the pose's normal matrix.
                consumer.addVertex(outputPose.pose(), this.skinned[offset], this.skinned[offset + 1], this.skinned[offset + 2])
                        .setColor(red, green, blue, alpha)
                        .setUv(uvs[vertex * 2], uvs[vertex * 2 + 1])
                        .setOverlay(request.packedOverlay())
                        .setLight(light)
                        .setNormal(outputPose, this.skinned[offset + 3], this.skinned[offset + 4], this.skinned[offset + 5]);
            }
        }
    }

    /** Writes each vertex's position and normal averaged over the bones of its matrix group. */
    private void skin(final MdxMesh mesh, final MdxPose pose) {
        final int count = mesh.vertexCount();
        // A mesh of 100 vertices needs 600 floats; a smaller array is replaced, a larger one is
        // reused.
        if (this.skinned.length < count * 6) {
            this.skinned = new float[count * 6];
        }
        final float[] positions = mesh.positions();
        final float[] normals = mesh.normals();
        for (int vertex = 0; vertex < count; vertex++) {
            // Every bone listed for the vertex counts equally; there are no per-bone weights.
            final int[] bones = mesh.bonesOf(vertex);
            float x = 0.0F;
            float y = 0.0F;
            float z = 0.0F;
            float nx = 0.0F;
            float ny = 0.0F;
            float nz = 0.0F;
            int used = 0;
            for (final int bone : bones) {
                // Out-of-range bone indices are skipped rather than failing, and do not count
                // toward used.
                if (bone < 0 || bone >= pose.boneCount()) {
                    continue;
                }
                // scratch is overwritten by each transform, so its value is added before the next
                // one.
                pose.boneMatrix(bone).transformPosition(positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2], this.scratch);
                x += this.scratch.x;
                y += this.scratch.y;
                z += this.scratch.z;
                pose.normalMatrix(bone).transform(normals[vertex * 3], normals[vertex * 3 + 1], normals[vertex * 3 + 2], this.scratch);
                nx += this.scratch.x;
                ny += this.scratch.y;
                nz += this.scratch.z;
                used++;
            }
            // A vertex with no valid bone keeps its bind position.
            final float weight = used == 0 ? 1.0F : 1.0F / used;
            final int offset = vertex * 6;
            // With two valid bones weight is 0.5, so the position is the midpoint of the two
            // transformed positions.
            this.skinned[offset] = used == 0 ? positions[vertex * 3] : x * weight;
            this.skinned[offset + 1] = used == 0 ? positions[vertex * 3 + 1] : y * weight;
            this.skinned[offset + 2] = used == 0 ? positions[vertex * 3 + 2] : z * weight;
            this.skinned[offset + 3] = used == 0 ? normals[vertex * 3] : nx;
            this.skinned[offset + 4] = used == 0 ? normals[vertex * 3 + 1] : ny;
            this.skinned[offset + 5] = used == 0 ? normals[vertex * 3 + 2] : nz;
        }
    }

    /**
     * Draws every live particle: the spawn schedule gives each spawn index its birth time, and the
     * index seeds its position and velocity, so nothing is stored between frames.
     */
    private void renderParticles(final MdxRenderRequest request, final MdxRenderModel model, final MdxAnimationSample animation,
                                 final MdxPose pose, final PoseStack.Pose outputPose, final MultiBufferSource buffers,
                                 final boolean foreground, @Nullable final MdxEntityMotionHistory.Cursor motion) {
        // Nothing has been emitted before the clock starts.
        if (request.particleOpacity() <= 0.0001F || model.particleEmitters().isEmpty() || !(animation.elapsedMillis() >= 0.0F)) {
            // Also reached when the elapsed time is NaN, because the negated comparison fails for
            // NaN, and when particle opacity is 0.0001 or less.
            return;
        }
        // Spawn times are on the speed-scaled clock: at speed 2, 500 ms elapsed is 1000 ms of
        // emission time.
        final float nowScaled = animation.elapsedMillis() * animation.speed();
        this.timeline.prepare(model, animation);
        // Both now and each spawn time go through simulationTimeMillis before subtracting, so ages
        // are measured on the same simulation clock.
        final float simulationNow = this.timeline.simulationTimeMillis(nowScaled);
        for (int emitterIndex = 0; emitterIndex < model.particleEmitters().size(); emitterIndex++) {
            final MdxParticleEmitter2 emitter = model.particleEmitters().get(emitterIndex);
            // A lifespan of 1.5 seconds becomes 1500 ms; a zero or negative lifespan skips the
            // emitter below.
            final float lifespanMillis = emitter.lifespanSeconds() * 1000.0F;
            if (emitter.boneIndex() < 0 || emitter.boneIndex() >= pose.boneCount() || lifespanMillis <= 0.0F) {
                continue;
            }
            this.emission.prepare(model, animation, emitter);
            VertexConsumer consumer = null;
            int drawn = 0;
            // Walks spawn indices from the newest back toward 0, stopping at the first spawn whose
            // age reaches the lifespan and treating every older one as dead, and drawing at most
            // 512 per emitter.
            for (long index = this.emission.newestSpawn(nowScaled); index >= 0 && drawn < MAX_PARTICLES_PER_EMITTER; index--) {
                final float spawnScaled = (float) this.emission.spawnTimeMillis(index);
                final float ageMillis = simulationNow - this.timeline.simulationTimeMillis(spawnScaled);
                if (ageMillis >= lifespanMillis) {
                    break;
                }
                // Resolved before the emitted check because both that check and emitParticle read
                // spawn.
                this.timeline.resolveScaledElapsed(spawnScaled, this.spawn);
                // Spawns that are still in the future or that the continuous-emission test rejects
                // are skipped without ending the walk or counting toward the cap.
                if (ageMillis < 0.0F || !MdxParticleTimeline.wasContinuousParticleEmitted(emitter, emitterIndex, index, this.spawn)) {
                    continue;
                }
                // Fetched lazily, so an emitter with no live particle requests no particle render
                // type.
                if (consumer == null) {
                    consumer = buffers.getBuffer(MdxRenderTypes.particle(emitter, shaderFlags(emitter, foreground)));
                }
                // Wall-clock age, for looking up where the entity was when the particle left it.
                final float wallAgeSeconds = (animation.elapsedMillis() - spawnScaled / animation.speed()) * 0.001F;
                // life is the used fraction of the lifespan: 300 ms of 1200 gives 0.25. At speed
                // 2, elapsed 1000 ms and spawnScaled 1200, wall age is (1000 - 600) / 1000 = 0.4
                // s.
                emitParticle(emitter, emitterIndex, index, ageMillis / lifespanMillis, ageMillis * 0.001F, wallAgeSeconds,
                        pose, model, motion, request, outputPose, consumer);
                drawn++;
            }
        }
    }

    /**
     * Rebuilds one particle from its spawn index alone: a seed from emitter and spawn index drives
     * every random draw, the emitter's animated values are read at the spawn time held in spawn,
     * and position and velocity follow in closed form from age, so the same index and age give the
     * same particle.
     */
    private void emitParticle(final MdxParticleEmitter2 emitter, final int emitterIndex, final long spawnIndex, final float life,
                              final float ageSeconds, final float wallAgeSeconds, final MdxPose pose, final MdxRenderModel model,
                              @Nullable final MdxEntityMotionHistory.Cursor motion, final MdxRenderRequest request,
                              final PoseStack.Pose outputPose, final VertexConsumer consumer) {
        final MdxSequence sequence = this.spawn.sequence();
        final float time = this.spawn.sequenceTimeMillis();
        final float global = this.spawn.globalTimeMillis();
        // The emitter index shifted into the high 32 bits, XORed with the spawn index, seeds each
        // particle; the offsets +1 to +5 below take separate draws from it.
        final long seed = MdxParticleRandom.mix64(((long) emitterIndex << 32) ^ spawnIndex);
        // Start inside the width by length area around the pivot, heading up within the latitude
        // cone at a random azimuth, at the speed varied by up to the variation either way.
        final float latitude = emitter.latitude(sequence, time, global) * MdxParticleRandom.signedRandom(seed + 1);
        final float azimuth = (float) Math.PI * MdxParticleRandom.signedRandom(seed + 2);
        // Speed 100 with variation 0.2 and a draw of -0.5 gives 100 * 0.9 = 90.
        final float speed = emitter.speed(sequence, time, global)
                * (1.0F + emitter.variation(sequence, time, global) * MdxParticleRandom.signedRandom(seed + 3));
        // Model-space emitters use the bone as it is now; the others use the bone at the spawn
        // time, so their launch direction does not follow later bone motion.
        final Matrix4f bone = emitter.isModelSpace() ? pose.boneMatrix(emitter.boneIndex())
                : this.spawnSampler.sampleReusable(model, new MdxAnimationFrame(sequence, time, global)).boneMatrix(emitter.boneIndex());
        // pivot writes the bone pivot into position, then the start point is spread up to half the
        // width in x and half the length in z either way.
        model.bones().get(emitter.boneIndex()).pivot(this.position).add(
                0.5F * emitter.width(sequence, time, global) * MdxParticleRandom.signedRandom(seed + 4), 0.0F,
                0.5F * emitter.length(sequence, time, global) * MdxParticleRandom.signedRandom(seed + 5));
        bone.transformPosition(this.position);
        // Latitude 0 gives (0, 1, 0), straight up; a latitude of pi / 2 lies flat in the xz plane
        // at the azimuth.
        bone.transformDirection(this.velocity.set(
                (float) (Math.sin(latitude) * Math.cos(azimuth)), (float) Math.cos(latitude), (float) (Math.sin(latitude) * Math.sin(azimuth))));
        // The length is set after transformDirection, so bone scale does not change the speed.
        this.velocity.normalize(speed);
        final float gravity = emitter.gravity(sequence, time, global);
        // Closed-form motion: with velocity y 10, gravity 20 and age 0.5 s, y rises 5 - 2.5 = 2.5
        // and velocity y ends at 0, which later sets the tail's direction.
        this.position.fma(ageSeconds, this.velocity);
        this.position.y -= 0.5F * gravity * ageSeconds * ageSeconds;
        this.velocity.y -= gravity * ageSeconds;
        // wallAgeSeconds, not the simulation age, indexes the motion history, since it records
        // real time.
        if (motion != null && !emitter.isModelSpace()) {
            // World-space particles stay where they were emitted while the entity moves on.
            motion.transformPastPoint(wallAgeSeconds, this.position, this.position);
        }

        // Colour, alpha and scale blend over the life segment the particle is in.
        final float middle = MdxParticleRandom.clamp01(emitter.timeMiddle());
        // Middle 0.25 and life 0.625 give decay with t = (0.625 - 0.25) / 0.75 = 0.5; a middle of
        // 0 sends every particle to decay, so life / middle never divides by zero.
        final boolean decay = life >= middle;
        final int from = decay ? 1 : 0;
        // A middle of 1 would divide by zero in decay, so t is pinned to 0 there.
        final float t = decay ? (middle >= 1.0F ? 0.0F : (life - middle) / (1.0F - middle)) : life / middle;
        emitter.segmentColors()[from].lerp(emitter.segmentColors()[from + 1], t, this.color);
        final float alpha = lerp(emitter.segmentAlphas()[from], emitter.segmentAlphas()[from + 1], t) * request.particleOpacity();
        // A scaling of 10 gives half 5, so the quad is 10 units across.
        final float half = 0.5F * lerp(emitter.segmentScaling()[from], emitter.segmentScaling()[from + 1], t);
        final int light = emitter.isUnshaded() ? LightTexture.FULL_BRIGHT : request.packedLight();
        final int red = channel(this.color.x);
        final int green = channel(this.color.y);
        final int blue = channel(this.color.z);
        final int alphaChannel = channel(alpha);
        // A head-only emitter draws only this quad, a tail-only emitter only the tail below, and
        // any other mode draws both.
        if (emitter.headOrTail() != MdxParticleEmitter2.TAIL) {
            final int cell = cell(decay ? emitter.headDecay() : emitter.headLife(), t);
            // XY quads lie flat in the model's xz plane; the others face the camera using its
            // right and up axes.
            if (emitter.isXyQuad()) {
                this.side.set(half, 0.0F, 0.0F);
                this.tail.set(0.0F, 0.0F, -half);
            } else {
                this.cameraRight.mul(half, this.side);
                this.cameraUp.mul(half, this.tail);
            }
            // The corner is the position minus side and tail; both are doubled in place, so the
            // quad spans 2 * half each way, centred on the particle.
            quad(consumer, outputPose, emitter, cell, this.position.x - this.side.x - this.tail.x, this.position.y - this.side.y - this.tail.y,
                    this.position.z - this.side.z - this.tail.z, this.side.mul(2.0F), this.tail.mul(2.0F),
                    red, green, blue, alphaChannel, light, request.packedOverlay());
        }
        if (emitter.headOrTail() != MdxParticleEmitter2.HEAD) {
            // The tail runs back along the velocity, as wide as the head, turned toward the camera.
            final int cell = cell(decay ? emitter.tailDecay() : emitter.tailLife(), t);
            // Velocity (0, 10, 0) with tail length 0.5 gives a tail of (0, -5, 0).
            this.velocity.mul(-emitter.tailLength(), this.tail);
            // Crossing with the view direction keeps the tail's width facing the camera; velocity
            // along the line of sight gives a zero cross product, so camera right stands in.
            this.velocity.cross(this.cameraForward, this.side);
            if (this.side.lengthSquared() < 1.0E-12F) {
                this.side.set(this.cameraRight);
            }
            this.side.normalize(half);
            // The tail quad starts at the particle, reaches back along tail, and is centred across
            // its width.
            quad(consumer, outputPose, emitter, cell, this.position.x - this.side.x, this.position.y - this.side.y,
                    this.position.z - this.side.z, this.side.mul(2.0F), this.tail, red, green, blue, alphaChannel, light, request.packedOverlay());
        }
    }

    /** Two triangles over corner, corner + across, corner + across + up and corner + up. */
    private static void quad(final VertexConsumer consumer, final PoseStack.Pose pose, final MdxParticleEmitter2 emitter, final int cell,
                             final float x, final float y, final float z, final Vector3f across, final Vector3f up,
                             final int red, final int green, final int blue, final int alpha, final int light, final int overlay) {
        // With 4 columns, 2 rows and cell 5: u0 = 1 / 4, v0 = (5 / 4 % 2) / 2 = 0.5, u1 = 0.5, v1
        // = 1.0.
        final float u0 = (float) (cell % emitter.columns()) / emitter.columns();
        final float v0 = (float) ((cell / emitter.columns()) % emitter.rows()) / emitter.rows();
        final float u1 = u0 + 1.0F / emitter.columns();
        final float v1 = v0 + 1.0F / emitter.rows();
        // Four floats per vertex: across factor, up factor, u, v. The six vertices make two
        // triangles sharing corners (0, 0) and (1, 1), with v1 at the bottom edge.
        final float[] corners = {0, 0, u0, v1, 1, 0, u1, v1, 1, 1, u1, v0, 0, 0, u0, v1, 1, 1, u1, v0, 0, 1, u0, v0};
        for (int corner = 0; corner < corners.length; corner += 4) {
            final float a = corners[corner];
            final float b = corners[corner + 1];
            consumer.addVertex(pose.pose(), x + across.x * a + up.x * b, y + across.y * a + up.y * b, z + across.z * a + up.z * b)
                    .setColor(red, green, blue, alpha)
                    .setUv(corners[corner + 2], corners[corner + 3])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, 0.0F, 0.0F, 1.0F);
        }
    }

    /** The sheet cell at a fraction of a UV interval, repeated as often as the interval says. */
    private static int cell(final MdxParticleUvInterval interval, final float t) {
        // With start 4, end 7, repeat 2 and t 0.3: 4 cells, repeated 0.6, step 2, cell 6. An end
        // below start counts down instead, and the result is never below 0.
        final int cells = Math.abs(interval.end() - interval.start()) + 1;
        final float repeated = t * Math.max(1, interval.repeat());
        // The cap at cells - 1 keeps a fraction just under 1 from stepping past the last cell.
        final int step = Math.min(cells - 1, (int) ((repeated - (float) Math.floor(repeated)) * cells));
        return Math.max(0, interval.start() + (interval.end() >= interval.start() ? step : -step));
    }

    private static int shaderFlags(final MdxParticleEmitter2 emitter, final boolean foreground) {
        int flags = 0;
        if (emitter.isUnshaded()) {
            flags |= MdxShaders.PARTICLE_UNSHADED;
        }
        if (emitter.isUnfogged()) {
            flags |= MdxShaders.PARTICLE_UNFOGGED;
        }
        if (emitter.filterMode() == MdxParticleEmitter2.FILTER_ALPHA_KEY) {
            flags |= MdxShaders.PARTICLE_ALPHA_KEY;
        }
        // Both modulate filter modes set the same flag.
        if (emitter.filterMode() == MdxParticleEmitter2.FILTER_MODULATE || emitter.filterMode() == MdxParticleEmitter2.FILTER_MODULATE_2X) {
            flags |= MdxShaders.PARTICLE_MODULATE;
        }
        // Particles drawn in the foreground pass are tested against the captured terrain depth, so
        // their clear texels are cut out rather than hiding what is behind them.
        if (foreground) {
            flags |= MdxShaders.PARTICLE_DEPTH_CUTOUT;
        }
        return flags;
    }

    private static float lerp(final float from, final float to, final float t) {
        return from + (to - from) * t;
    }

    private static int channel(final float value) {
        // 0.5 maps to Math.round(127.5) = 128; values outside 0..1 are clamped first.
        return Math.round(MdxParticleRandom.clamp01(value) * 255.0F);
    }
}
