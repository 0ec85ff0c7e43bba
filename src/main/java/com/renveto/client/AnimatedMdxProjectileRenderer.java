package com.renveto.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renveto.client.mdx.CpuSkinnedMdxRenderBackend;
import com.renveto.client.mdx.MdxEntityRenderContext;
import com.renveto.entity.AnimatedMdxProjectile;
import com.renveto.entity.BillboardMdxProjectile;
import com.renveto.mdx.animation.MdxAnimationLoopMode;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.animation.MdxCadence;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.render.MdxModelRepository;
import com.renveto.mdx.render.MdxRenderRequest;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * Draws both effect entity types through the CPU-skinned MDX backend: the entity's model at its
 * clip, faded, lit and placed as its state says. A {@link BillboardMdxProjectile} turns its whole
 * model to face the camera; other effects face their yaw and pitch.
 */
public class AnimatedMdxProjectileRenderer<T extends AnimatedMdxProjectile> extends EntityRenderer<T> {
    public AnimatedMdxProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        MdxRenderModel model = MdxModelRepository.get(entity.getMdxModelId());
        // An id with no model in the repository draws nothing this frame.
        if (model == null) {
            return;
        }
        String clip = entity.getMdxAnimationName();
        // Ticks to milliseconds at 50 ms a tick: tick 10, partial 0.5 and start tick 4 give 6.5 ×
        // 50 = 325. A start tick ahead of now gives a negative time.
        float elapsedMillis = (entity.tickCount + partialTick - entity.getMdxAnimationStartTick()) * 50.0F;
        MdxAnimationLoopMode loopMode = entity.getMdxAnimationLoopMode();
        // Inside a beat's acting window an idle effect shows the cadence clip from the beat start.
        MdxCadence.Beat beat = entity.resolveMdxCadence(partialTick);
        if (entity.isMdxCadenceActive() && entity.isMdxIdle() && beat.acting()) {
            clip = entity.getMdxCadenceAnimation();
            elapsedMillis = beat.positionMillis();
            // Not looped, since the beat position already says where in the clip to be.
            loopMode = MdxAnimationLoopMode.ONCE;
        }
        // Birth-to-stand is asked about the clip chosen above, which may be the cadence clip.
        MdxAnimationSample sample = new MdxAnimationSample(clip, elapsedMillis, entity.getMdxAnimationSpeed(),
                entity.getMdxAnimationRangeStartMillis(), entity.getMdxAnimationRangeEndMillis(), loopMode,
                entity.isMdxAnimationReturnToStand() || entity.shouldMdxTransitionBirthToStand(clip));
        float opacity = entity.getMdxFadeOpacity(partialTick);
        MdxRenderRequest request = MdxRenderRequest.of(model, sample,
                entity.isMdxAffectedByLight() ? packedLight : LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY)
                .withOpacity(opacity);
        if (entity.isMdxLifespanDeathAnimationActive()) {
            // The death clip plays over the retained trail, which drains with a running linger and
            // stays gone once the linger is over.
            request = request.withFrozenRibbonTrailOverlay(entity.isMdxTrailLingerActive()
                    ? entity.getMdxTrailLingerProgress(partialTick) : 1.0F);
        } else if (entity.isMdxTrailLingerActive()) {
            // Only the retained trail is left, draining as the linger runs out.
            request = request.withRibbonOnly(opacity, entity.getMdxTrailLingerProgress(partialTick));
        } else if (entity.getMdxTrailLingerTicks() > 0) {
            // A linger is configured but not running yet, so the trail is recorded now and a later
            // linger has something to drain.
            request = request.withRibbonTrailCapture(true);
        }

        // Built from the entity's pose before the translate and rotations below; the offset is
        // passed in on its own.
        MdxEntityRenderContext context = MdxEntityRenderContext.atModelOffset(entity, partialTick, poseStack.last(),
                entity.getMdxModelOffsetX(), entity.getMdxModelOffsetY(), entity.getMdxModelOffsetZ());
        poseStack.pushPose();
        poseStack.translate(entity.getMdxModelOffsetX(), entity.getMdxModelOffsetY(), entity.getMdxModelOffsetZ());
        if (entity instanceof BillboardMdxProjectile) {
            // WC3 models face +X; a quarter turn puts that side toward the camera.
            poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
            poseStack.mulPose(new Quaternionf().rotationY(-(float) Math.PI / 2.0F));
        } else {
            // Yaw 0 looks along +Z, so the model's +X turns by -90 - yaw; pitch tips it down.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-90.0F - Mth.lerp(partialTick, entity.yRotO, entity.getYRot())))
                    .rotateZ((float) Math.toRadians(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot()))));
        }
        // Scaled after the rotation, so the offset itself is not scaled.
        float scale = entity.getMdxModelScale();
        poseStack.scale(scale, scale, scale);
        CpuSkinnedMdxRenderBackend.INSTANCE.render(request, poseStack, bufferSource, context);
        // Must pair with pushPose above, or later entities draw with this effect's transform.
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return entity.getMdxModelLocation();
    }
}
