// Stand-in for Minecraft's ModelPart: only what this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ModelPart {
    private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        render(poseStack, consumer, packedLight, packedOverlay, 0xFFFFFFFF);
    }

    /**
     * Vertices carry only position, colour and light: no texture coordinates, normals or
     * packedOverlay, which the game's ModelPart writes for every face.
     */
    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        for (Cube cube : cubes) {
            for (int[] face : FACES) {
                for (int corner : face) {
                    float cx = (corner & 1) == 0 ? cube.minX : cube.maxX;
                    float cy = (corner & 2) == 0 ? cube.minY : cube.maxY;
                    float cz = (corner & 4) == 0 ? cube.minZ : cube.maxZ;
                    consumer.addVertex(pose, cx / 16.0F, cy / 16.0F, cz / 16.0F).setColor(color).setLight(packedLight);
                }
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, packedLight, packedOverlay, color);
        }
        poseStack.popPose();
    }

    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }
}
