// Stand-in for the host's com.mojang.blaze3d.vertex.PoseStack (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stack of poses; each change multiplies into the top pose's matrices. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        // Normals take the inverse scale; a uniform scale only matters for its sign.
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
        } else {
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void pushPose() {
        Pose top = last();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        /** The normal matrix applied to (x, y, z), normalized, written to destination. */
        public Vector3f transformNormal(float x, float y, float z, Vector3f destination) {
            return normal.transform(x, y, z, destination).normalize();
        }
    }
}
