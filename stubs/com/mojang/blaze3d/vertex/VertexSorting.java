// Stand-in for the host's com.mojang.blaze3d.vertex.VertexSorting (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import org.joml.Vector3f;

/** Orders primitives by their centroids, farthest first. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(centroid -> -centroid.z());

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(centroid -> centroid.distanceSquared(x, y, z));
    }

    static VertexSorting byDistance(ToDoubleFunction<Vector3f> distance) {
        return centroids -> {
            double[] distances = new double[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                distances[i] = distance.applyAsDouble(centroids[i]);
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> Double.compare(distances[b], distances[a]));
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }
}
