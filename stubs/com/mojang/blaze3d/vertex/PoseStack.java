// Stand-in for Minecraft's PoseStack: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        stack.push(new Pose(new Matrix4f(stack.peek().pose)));
    }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack underflow");
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        stack.peek().pose.rotate(rotation);
    }

    /**
     * Keeps only the position matrix; Minecraft's Pose also holds a normal matrix that scale and
     * mulPose update.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
