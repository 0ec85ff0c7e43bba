package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;
import com.renveto.mdx.render.MdxParticleTimeline;

import javax.annotation.Nullable;

/**
 * The sequence and times that tracks are sampled at for one frame.
 *
 * @param sequence           the playing sequence, or null when none resolves
 * @param sequenceTimeMillis time on the model's timeline, inside the sequence interval
 * @param globalTimeMillis   playback time for global-sequence tracks
 */
public record MdxAnimationFrame(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {

    /**
     * Resolves wall-clock elapsed time through the particle timeline's rules, so meshes, ribbons
     * and particles agree on the frame.
     */
    public static MdxAnimationFrame resolve(MdxRenderModel model, MdxAnimationSample sample, float elapsedMillis) {
        // A fresh timeline per call keeps resolve free of shared state. prepare binds it to this
        // model and sample before anything is resolved.
        MdxParticleTimeline timeline = new MdxParticleTimeline();
        timeline.prepare(model, sample);
        MdxParticleTimeline.Resolved resolved = new MdxParticleTimeline.Resolved();
        // Speed scales wall-clock time here, so the timeline receives playback time. For example,
        // 500 ms at speed 2 resolves as 1000 ms.
        timeline.resolveScaledElapsed(elapsedMillis * sample.speed(), resolved);
        return new MdxAnimationFrame(resolved.sequence(), resolved.sequenceTimeMillis(), resolved.globalTimeMillis());
    }
}
