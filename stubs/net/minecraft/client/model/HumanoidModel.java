// Stand-in for Minecraft's HumanoidModel: only what this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    public static MeshDefinition createMesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().addBox(-4.5F, -8.5F, -4.5F, 9, 9, 9), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().addBox(-3, -2, -2, 4, 12, 4), PartPose.offsetAndRotation(-5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().addBox(-1, -2, -2, 4, 12, 4), PartPose.offsetAndRotation(5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4), PartPose.offsetAndRotation(-1.9F, 12, 0, 0, 0, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4), PartPose.offsetAndRotation(1.9F, 12, 0, 0, 0, 0));
        return mesh;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only head turn and a plain limb swing are posed; the game's model also poses crouching,
        // swimming, attacks, held items and idle arm bob, and uses ageInTicks, which is ignored
        // here.
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        float swing = (float) Math.cos(limbSwing * 0.6F) * limbSwingAmount;
        rightArm.xRot = -swing;
        leftArm.xRot = swing;
        rightLeg.xRot = swing * 1.4F;
        leftLeg.xRot = -swing * 1.4F;
        hat.copyFrom(head);
    }

    protected List<ModelPart> parts() {
        return List.of(head, body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : parts()) {
            part.render(poseStack, consumer, packedLight, packedOverlay, color);
        }
    }
}
