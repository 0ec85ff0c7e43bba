/*
 * Computes each mesh's final color for one frame and records only the meshes to be drawn. prepare
 * composes material color, geoset alpha and geoset color with the opacity factor. It drops meshes
 * whose alpha ends near zero and lets the detail setting veto individual blended layers. color
 * then returns the recorded vector, or null for a hidden mesh.
 */
package com.renveto.mdx.render;

import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxMaterial;
import com.renveto.mdx.model.MdxMesh;
import com.renveto.mdx.model.MdxRenderModel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Evaluates mesh-level state that is constant for one render frame.
 */
public final class MdxMeshFrame {
    /**
     * Holds one reusable vector per mesh index, grown on demand; vectors returned by color are
     * overwritten by the next prepare.
     */
    private final ArrayList<Vector4f> colors = new ArrayList<>();
    private final Map<MdxMesh, Vector4f> visibleColors = new IdentityHashMap<>();
    private final Vector3f geosetColor = new Vector3f();

    public void prepare(final MdxRenderModel model, final MdxAnimationFrame frame, final MdxRenderDetail detail, final float opacity) {
        this.clear();
        // An early return still leaves the map cleared, so color returns null for every mesh.
        if (!detail.rendered() || opacity <= 0.0001F) {
            return;
        }

        // Counts only additive or translucent meshes that passed the alpha test: with opaque,
        // translucent and additive meshes, the detail setting sees layers 0 and 1.
        int visibleBlendedLayerIndex = 0;
        for (int index = 0; index < model.meshes().size(); index++) {
            final MdxMesh mesh = model.meshes().get(index);
            final MdxMaterial material = mesh.material();
            if (index == this.colors.size()) {
                this.colors.add(new Vector4f());
            }
            final Vector4f color = this.colors.get(index);
            material.color(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), color);
            mesh.applyGeosetAlpha(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), color);
            mesh.applyGeosetColor(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), color, this.geosetColor);
            color.w *= opacity;
            if (color.w <= 0.0001F) {
                continue;
            }

            final MdxBlendMode blendMode = material.blendMode();
            if ((blendMode == MdxBlendMode.ADDITIVE || blendMode == MdxBlendMode.TRANSLUCENT)
                && !detail.shouldRenderBlendedLayer(visibleBlendedLayerIndex++)) {
                continue;
            }
            this.visibleColors.put(mesh, color);
        }
    }

    public @Nullable Vector4f color(final MdxMesh mesh) {
        return this.visibleColors.get(mesh);
    }

    public void clear() {
        this.visibleColors.clear();
    }
}
