// Stand-in for Minecraft's PlayerModel: only what this mod calls.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    /**
     * The slim flag is ignored here, so only createMesh uses it, for arm width; the game's
     * PlayerModel stores it.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }

    /**
     * Slim arms keep the wide arms' pivot here, while the game lowers them by half a unit; the ear
     * and cloak parts of the game's mesh are also absent.
     */
    public static MeshDefinition createMesh(boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh();
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3 : 4;
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().addBox(1 - arm, -2, -2, arm, 12, 4), PartPose.offsetAndRotation(-5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4), PartPose.offsetAndRotation(5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().addBox(0.75F - arm, -2.25F, -2.25F, arm + 0.5F, 12.5F, 4.5F), PartPose.offsetAndRotation(-5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().addBox(-1.25F, -2.25F, -2.25F, arm + 0.5F, 12.5F, 4.5F), PartPose.offsetAndRotation(5, 2, 0, 0, 0, 0));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().addBox(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F), PartPose.offsetAndRotation(-1.9F, 12, 0, 0, 0, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().addBox(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F), PartPose.offsetAndRotation(1.9F, 12, 0, 0, 0, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4.25F, -0.25F, -2.25F, 8.5F, 12.5F, 4.5F), PartPose.ZERO);
        return mesh;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        jacket.copyFrom(body);
    }

    @Override
    protected List<ModelPart> parts() {
        List<ModelPart> parts = new ArrayList<>(super.parts());
        parts.addAll(List.of(leftSleeve, rightSleeve, leftPants, rightPants, jacket));
        return parts;
    }
}
