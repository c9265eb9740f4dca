/*
 * Builds and draws a static entity model made of four alternative cube groups, state1 to state4,
 * that sit side by side under one root. createBodyLayer defines every group and its child cubes
 * against a 256 by 128 texture, and the constructor looks the groups up again by the same names.
 * renderToBuffer draws one group, chosen by the public currentState field. Nothing moves the
 * parts, so between frames only the chosen group or the caller's PoseStack can change what
 * appears. renderFullBody ignores currentState and draws the state4 group twice, each copy under
 * its own stretch, turn and scale.
 */
package com.pelromex.rezerotensura.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * The type parameter only fixes what setupAnim accepts. That method is empty, so no data from the
 * entity ever reaches the geometry, and the drawn shape depends only on currentState and the
 * PoseStack the caller supplies.
 */
public class IcePrisonModel<T extends LivingEntity> extends EntityModel<T> {

    /**
     * Each field holds one group root, and all of its cubes are children of it. The roots are
     * posed at PartPose.ZERO, so each child's offset and angles act as if they were given straight
     * in model space.
     */
    private final ModelPart state1;
    private final ModelPart state2;
    private final ModelPart state3;
    private final ModelPart state4;

    /**
     * This value is read on every renderToBuffer call and is not range-checked. The values 1, 2
     * and 3 pick the matching group, and every other int, such as 0, -1 or 5, falls through to
     * state4. The default of 4 therefore shows the state4 group until something assigns a
     * different value.
     */
    public int currentState = 4;

    /**
     * The root must come from baking createBodyLayer's layer, or from another mesh with children
     * named exactly state1 to state4. getChild fails on a missing name, so renaming a group in one
     * place and not the other breaks construction.
     */
    public IcePrisonModel(ModelPart root) {
        this.state1 = root.getChild("state1");
        this.state2 = root.getChild("state2");
        this.state3 = root.getChild("state3");
        this.state4 = root.getChild("state4");
    }

    /**
     * All cube data here is in pixel units. addBox takes a corner and a size relative to its
     * part's pivot, and offsetAndRotation places that pivot and turns the part about x, y and z in
     * radians. For example, 0.31415927 is 18 degrees and 0.034906585 is 2 degrees. Child names
     * only need to be unique within one group, because addOrReplaceChild keys children by name per
     * parent, so the same name such as shape12 can appear in several groups.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // The group itself holds no cubes and exists only as a parent that renderToBuffer can draw
        // or skip as one unit. state1 has its own smaller set of shapes and does not follow the
        // shared naming used by state2 to state4.
        PartDefinition state1 = partdefinition.addOrReplaceChild("state1", CubeListBuilder.create(), PartPose.ZERO);

        // texOffs gives the top-left corner of a box's texture net. A box w wide, h tall and d
        // deep reads a region 2*(w+d) wide and h+d tall. This 8x2x5 box at (4,0) therefore samples
        // u 4 to 30 and v 0 to 7, and the region overlaps those of other boxes that start near u
        // 4.
        state1.addOrReplaceChild("shape20", CubeListBuilder.create().texOffs(4, 0).addBox(-3.5F, 1.1F, 0.0F, 8.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state1.addOrReplaceChild("shape10", CubeListBuilder.create().texOffs(4, 0).addBox(-7.0F, 0.9F, -9.0F, 7.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.004363323F, -0.040317107F));
        state1.addOrReplaceChild("shape21", CubeListBuilder.create().texOffs(9, 0).addBox(0.0F, -3.7F, 0.0F, 4.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 19.6F, -3.3F, -0.18325958F, 0.0F, 0.0F));
        state1.addOrReplaceChild("shape4", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, 2.0F, 0.0F, 7.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-7.3F, 21.7F, -8.1F, 0.11082841F, -0.05305801F, -0.053232543F));
        state1.addOrReplaceChild("shape2", CubeListBuilder.create().texOffs(21, 0).addBox(-0.1F, -7.4F, 0.2F, 4.0F, 12.0F, 1.0F),
                PartPose.offsetAndRotation(-6.1F, 19.4F, 1.5F, -0.15899949F, 1.4044664F, 0.016929694F));
        state1.addOrReplaceChild("shape5", CubeListBuilder.create().texOffs(7, 0).addBox(0.6F, 1.1F, 5.3F, 7.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.033161256F, 0.0842994F));
        state1.addOrReplaceChild("shape15", CubeListBuilder.create().texOffs(0, 0).addBox(-0.1F, 0.3F, 0.0F, 4.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.88331115F, 0.17418386F, -0.019198623F));
        state1.addOrReplaceChild("shape23", CubeListBuilder.create().texOffs(9, 0).addBox(-5.1F, -6.0F, 0.4F, 3.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.20559978F, -0.4553564F, -0.10437069F));
        state1.addOrReplaceChild("shape7", CubeListBuilder.create().texOffs(8, 15).addBox(0.0F, 1.2F, 0.0F, 8.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -8.1F, 0.034906585F, -0.033161256F, 0.038397245F));
        state1.addOrReplaceChild("shape18", CubeListBuilder.create().texOffs(2, 0).addBox(2.9F, 0.3F, 0.0F, 4.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.88331115F, -0.21380283F, -0.019198623F));
        state1.addOrReplaceChild("shape19", CubeListBuilder.create().texOffs(4, 0).addBox(0.0F, 1.2F, 0.0F, 8.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.033161256F, 0.0842994F));
        state1.addOrReplaceChild("shape17", CubeListBuilder.create().texOffs(2, 0).addBox(2.9F, 0.3F, 0.0F, 4.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.88331115F, -0.21380283F, -0.019198623F));
        state1.addOrReplaceChild("shape22", CubeListBuilder.create().texOffs(9, 0).addBox(0.0F, -3.7F, 0.0F, 4.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 19.6F, -3.3F, -0.18325958F, 0.0F, 0.0F));
        state1.addOrReplaceChild("shape14", CubeListBuilder.create().texOffs(0, 0).addBox(-0.1F, 0.3F, 0.0F, 4.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.88331115F, 0.17418386F, -0.019198623F));
        state1.addOrReplaceChild("shape11", CubeListBuilder.create().texOffs(0, 0).addBox(-0.1F, -4.4F, 0.0F, 4.0F, 9.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.39409533F, 0.17418386F, 0.0F));
        state1.addOrReplaceChild("shape6", CubeListBuilder.create().texOffs(2, 0).addBox(6.2F, -2.0F, 0.0F, 4.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(-2.4F, 19.4F, -3.6F, -1.1641346F, -0.091106184F, 0.20821778F));
        state1.addOrReplaceChild("shape13", CubeListBuilder.create().texOffs(8, 0).addBox(0.0F, 0.9F, -9.0F, 8.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.033161256F, 0.0842994F));
        state1.addOrReplaceChild("shape9", CubeListBuilder.create().texOffs(21, 0).addBox(-2.1F, -2.3F, -0.6F, 4.0F, 7.0F, 1.0F),
                PartPose.offsetAndRotation(-4.6F, 21.3F, -4.4F, -1.0929252F, 0.56182146F, -0.11780973F));
        state1.addOrReplaceChild("shape8", CubeListBuilder.create().texOffs(4, 0).addBox(-3.5F, 1.1F, 5.0F, 8.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state1.addOrReplaceChild("shape1", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -6.0F, -0.9F, 4.0F, 11.0F, 2.0F),
                PartPose.offsetAndRotation(3.2F, 19.0F, -2.7F, -0.10978121F, -0.79482293F, 0.0F));
        state1.addOrReplaceChild("shape25", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, -3.9F, -0.2F, 4.0F, 8.0F, 1.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.18203785F, 0.0F, 0.0F));
        state1.addOrReplaceChild("shape3", CubeListBuilder.create().texOffs(9, 0).addBox(-3.1F, -6.1F, 0.2F, 3.0F, 10.0F, 1.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.18203785F, -0.2083923F, 0.0F));
        // A y angle of -2.1704915 radians is about -124 degrees, which turns this 4x11x2 slab
        // mostly around compared with shape1. shape1 has the same box size, a nearby pivot and a y
        // angle of about -45.5 degrees.
        state1.addOrReplaceChild("shape24", CubeListBuilder.create().texOffs(0, 0).addBox(0.3F, -6.0F, -3.9F, 4.0F, 11.0F, 2.0F),
                PartPose.offsetAndRotation(3.2F, 19.3F, -2.3F, -0.10978121F, -2.1704915F, 0.0F));
        state1.addOrReplaceChild("shape16", CubeListBuilder.create().texOffs(2, 0).addBox(2.9F, 0.3F, 0.0F, 4.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-3.0F, 19.4F, -3.6F, -0.88331115F, -0.21380283F, -0.019198623F));
        state1.addOrReplaceChild("shape12", CubeListBuilder.create().texOffs(21, 0).addBox(-0.1F, -6.3F, 0.0F, 4.0F, 9.0F, 1.0F),
                PartPose.offsetAndRotation(-6.1F, 19.4F, -2.1F, -0.24766222F, 0.5810201F, 0.016929694F));

        // From here on, state2, state3 and state4 each use the names shape1 and shape3 to shape40.
        // A given name mostly keeps its pivot and angles while its box changes, so a part can be
        // compared across the three groups by name. When editing one state, check the same name in
        // the others to keep that progression.
        PartDefinition state2 = partdefinition.addOrReplaceChild("state2", CubeListBuilder.create(), PartPose.ZERO);

        state2.addOrReplaceChild("shape7", CubeListBuilder.create().texOffs(4, 0).addBox(-7.0F, 0.9F, -14.0F, 7.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.004363323F, -0.040317107F));
        // This floor-hugging plate keeps the same position and width while its depth grows from 8
        // here to 12 in state3 and 18 in state4.
        state2.addOrReplaceChild("shape19", CubeListBuilder.create().texOffs(9, 0).addBox(-1.2F, 6.9F, -2.6F, 4.0F, 2.0F, 8.0F),
                PartPose.offsetAndRotation(0.1F, 13.6F, -12.4F, 1.3604841F, 0.0F, 0.0F));
        // An example of how the states grow: shape13 is 13 tall starting at y -8.9 here, 17 tall
        // from -12.9 in state3, and 21 tall from -16.9 in state4. Each step moves the start 4
        // lower and adds 4 to the height, so the far end stays at -8.9+13 = 4.1 and only the other
        // end extends.
        state2.addOrReplaceChild("shape13", CubeListBuilder.create().texOffs(9, 0).addBox(-1.0F, -8.9F, 0.1F, 3.0F, 13.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.078888886F, 0.1314233F, 0.0F));
        state2.addOrReplaceChild("shape24", CubeListBuilder.create().texOffs(9, 0).addBox(-3.1F, -12.1F, 0.2F, 3.0F, 16.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, -0.2083923F, 0.0F));
        state2.addOrReplaceChild("shape8", CubeListBuilder.create().texOffs(8, 0).addBox(0.0F, 0.9F, -14.0F, 8.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.00715585F, -0.027052604F));
        // This slab has the same box in state2, state3 and state4. shape7 and shape8, which share
        // its pivot, still change between state2 and state3, so not every flat piece stays fixed.
        state2.addOrReplaceChild("shape9", CubeListBuilder.create().texOffs(4, 0).addBox(0.0F, 1.2F, 0.0F, 13.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.07120943F, 0.014660765F));
        state2.addOrReplaceChild("shape15", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-11.2F, 22.7F, 3.2F, -0.524995F, -0.7845255F, -0.08726646F));
        state2.addOrReplaceChild("shape29", CubeListBuilder.create().texOffs(9, 0).addBox(-1.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-5.2F, 21.9F, 8.6F, -0.61924285F, -0.18849556F, 0.0F));
        state2.addOrReplaceChild("shape21", CubeListBuilder.create().texOffs(9, 0).addBox(-5.5F, 2.4F, -7.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(11.1F, 18.6F, -7.4F, 0.31415927F, -0.4118977F, 0.0F));
        state2.addOrReplaceChild("shape32", CubeListBuilder.create().texOffs(9, 0).addBox(-5.1F, -10.0F, 1.4F, 3.0F, 14.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.10786135F, -0.3042109F, -0.03874631F));
        state2.addOrReplaceChild("shape11", CubeListBuilder.create().texOffs(9, 0).addBox(-3.4F, -8.0F, 2.6F, 3.0F, 12.0F, 2.0F),
                PartPose.offsetAndRotation(-3.1F, 19.6F, 1.4F, 0.12705997F, -0.72308993F, -0.07016224F));
        state2.addOrReplaceChild("shape1", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -10.0F, 2.3F, 3.0F, 14.0F, 2.0F),
                PartPose.offsetAndRotation(1.9F, 19.6F, 3.5F, 0.10262536F, 0.7190757F, 0.0F));
        state2.addOrReplaceChild("shape17", CubeListBuilder.create().texOffs(9, 0).addBox(-3.0F, 6.9F, -2.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(7.1F, 13.6F, -12.1F, 1.3430308F, -0.20943952F, 0.0F));
        // Angles larger than pi are used as given. 4.1868954 radians is about 240 degrees, the
        // same orientation as about -120 degrees. The box stays 4x3x15 in every state, but state4
        // changes this part's y and z angles.
        state2.addOrReplaceChild("shape36", CubeListBuilder.create().texOffs(9, 0).addBox(8.5F, -0.8F, -4.2F, 4.0F, 3.0F, 15.0F),
                PartPose.offsetAndRotation(-4.0F, 19.7F, -11.5F, 2.482F, 4.1868954F, -0.25792935F));
        state2.addOrReplaceChild("shape10", CubeListBuilder.create().texOffs(4, 0).addBox(-9.5F, 1.1F, 0.0F, 14.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state2.addOrReplaceChild("shape37", CubeListBuilder.create().texOffs(9, 0).addBox(7.5F, -1.0F, -4.2F, 4.0F, 4.0F, 15.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8370599F, -1.1241666F, 0.31415927F));
        state2.addOrReplaceChild("shape38", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-9.2F, 22.7F, 6.6F, -0.524995F, -0.43266714F, -0.08726646F));
        state2.addOrReplaceChild("shape26", CubeListBuilder.create().texOffs(9, 0).addBox(-0.9F, 3.3F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(5.2F, 18.6F, -11.6F, 0.8196066F, -0.25202554F, -0.0F));
        state2.addOrReplaceChild("shape16", CubeListBuilder.create().texOffs(2, 0).addBox(-7.1F, 3.1F, -4.2F, 5.0F, 2.0F, 11.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, 0.20996311F, 0.0F));
        state2.addOrReplaceChild("shape34", CubeListBuilder.create().texOffs(9, 0).addBox(1.9F, -11.1F, 0.2F, 3.0F, 15.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, 0.14067353F, 0.0F));
        state2.addOrReplaceChild("shape14", CubeListBuilder.create().texOffs(9, 0).addBox(-12.4F, 4.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state2.addOrReplaceChild("shape35", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(-9.8F, 18.6F, -9.6F, 0.8196066F, 0.2401573F, -0.0F));
        state2.addOrReplaceChild("shape20", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -5.2F, 4.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.0F, 0.0F));
        state2.addOrReplaceChild("shape6", CubeListBuilder.create().texOffs(4, 0).addBox(-8.5F, 1.1F, 5.0F, 15.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state2.addOrReplaceChild("shape30", CubeListBuilder.create().texOffs(9, 0).addBox(-6.4F, 3.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state2.addOrReplaceChild("shape33", CubeListBuilder.create().texOffs(9, 0).addBox(3.5F, 2.0F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8196066F, -0.67038095F, -0.0F));
        state2.addOrReplaceChild("shape28", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 8.6F, -3.1F, 4.0F, 4.0F, 7.0F),
                PartPose.offsetAndRotation(-9.9F, 14.0F, -11.5F, 1.5182619F, 0.27925268F, 0.0F));
        state2.addOrReplaceChild("shape31", CubeListBuilder.create().texOffs(17, 0).addBox(-3.1F, 3.1F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 18.6F, -12.4F, 0.31415927F, -0.27052602F, 0.0F));
        state2.addOrReplaceChild("shape40", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -7.0F, 1.9F, 3.0F, 11.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, 0.4024729F, 0.0F));
        state2.addOrReplaceChild("shape3", CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, 2.0F, -7.0F, 13.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-7.3F, 21.7F, -8.1F, 0.11082841F, -0.05305801F, -0.053232543F));
        state2.addOrReplaceChild("shape27", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 6.8F, -2.6F, 5.0F, 2.0F, 8.0F),
                PartPose.offsetAndRotation(-3.9F, 14.0F, -11.5F, 1.5182619F, 0.0F, 0.0F));
        state2.addOrReplaceChild("shape22", CubeListBuilder.create().texOffs(4, 0).addBox(-3.1F, 0.0F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(2.8F, 22.0F, 8.6F, -0.61924285F, 0.12217305F, 0.0F));
        state2.addOrReplaceChild("shape39", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 4.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 22.1F, 8.3F, -0.689056F, 0.36651915F, 0.0F));
        state2.addOrReplaceChild("shape12", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 8.4F, -3.0F, 5.0F, 4.0F, 6.0F),
                PartPose.offsetAndRotation(9.9F, 14.0F, -11.5F, 1.4964108F, -0.50963616F, 0.0F));
        state2.addOrReplaceChild("shape18", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -3.2F, 5.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, -0.0040142573F, 0.0F));
        state2.addOrReplaceChild("shape4", CubeListBuilder.create().texOffs(7, 0).addBox(0.6F, 1.0F, 5.3F, 12.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.08290314F, 0.026354471F));
        state2.addOrReplaceChild("shape5", CubeListBuilder.create().texOffs(8, 15).addBox(0.0F, 1.2F, -8.0F, 13.0F, 2.0F, 13.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -8.1F, 0.034906585F, -0.033161256F, 0.0036651914F));
        state2.addOrReplaceChild("shape23", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, -2.0F, -3.8F, 4.0F, 4.0F, 7.0F),
                PartPose.offsetAndRotation(8.1F, 22.6F, 5.3F, -0.5565855F, 0.57770395F, 0.0F));
        state2.addOrReplaceChild("shape25", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-3.2F, 22.3F, 8.6F, -0.61924285F, -0.05235988F, 0.0F));

        // Against state2, most parts here keep their pivot and angles but get longer boxes. Floor
        // slabs such as shape3, shape4, shape5, shape6, shape9 and shape10 are unchanged.
        PartDefinition state3 = partdefinition.addOrReplaceChild("state3", CubeListBuilder.create(), PartPose.ZERO);

        state3.addOrReplaceChild("shape35", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(-9.8F, 18.6F, -9.6F, 0.8196066F, 0.2401573F, -0.0F));
        state3.addOrReplaceChild("shape12", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 8.4F, -3.0F, 5.0F, 4.0F, 9.0F),
                PartPose.offsetAndRotation(9.9F, 14.0F, -11.5F, 1.4964108F, -0.50963616F, 0.0F));
        state3.addOrReplaceChild("shape17", CubeListBuilder.create().texOffs(9, 0).addBox(-3.0F, 6.9F, -2.2F, 4.0F, 2.0F, 15.0F),
                PartPose.offsetAndRotation(7.1F, 13.6F, -12.1F, 1.3430308F, -0.20943952F, 0.0F));
        state3.addOrReplaceChild("shape18", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -3.2F, 5.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, -0.0040142573F, 0.0F));
        state3.addOrReplaceChild("shape20", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -5.2F, 4.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.0F, 0.0F));
        // Compared with state2, the depth grows from 10 to 12 while the start z moves from -14 to
        // -16. The far edge therefore stays at -16+12 = -4, and only the near edge extends.
        state3.addOrReplaceChild("shape7", CubeListBuilder.create().texOffs(4, 0).addBox(-7.0F, 0.9F, -16.0F, 7.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.004363323F, -0.040317107F));
        state3.addOrReplaceChild("shape33", CubeListBuilder.create().texOffs(9, 0).addBox(3.5F, 2.0F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8196066F, -0.67038095F, -0.0F));
        // This part is 2 tall here and in state4, against 4 in state2, so one dimension can also
        // shrink between states.
        state3.addOrReplaceChild("shape23", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, -2.0F, -3.8F, 4.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(8.1F, 22.6F, 5.3F, -0.5565855F, 0.57770395F, 0.0F));
        state3.addOrReplaceChild("shape31", CubeListBuilder.create().texOffs(17, 0).addBox(-3.1F, 3.1F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 18.6F, -12.4F, 0.31415927F, -0.27052602F, 0.0F));
        state3.addOrReplaceChild("shape16", CubeListBuilder.create().texOffs(2, 0).addBox(-7.1F, 3.1F, -4.2F, 5.0F, 2.0F, 11.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, 0.20996311F, 0.0F));
        state3.addOrReplaceChild("shape10", CubeListBuilder.create().texOffs(4, 0).addBox(-9.5F, 1.1F, 0.0F, 14.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state3.addOrReplaceChild("shape22", CubeListBuilder.create().texOffs(4, 0).addBox(-3.1F, 0.0F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(2.8F, 22.0F, 8.6F, -0.61924285F, 0.12217305F, 0.0F));
        state3.addOrReplaceChild("shape39", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 4.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 22.1F, 8.3F, -0.689056F, 0.36651915F, 0.0F));
        state3.addOrReplaceChild("shape29", CubeListBuilder.create().texOffs(9, 0).addBox(-1.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-5.2F, 21.9F, 8.6F, -0.61924285F, -0.18849556F, 0.0F));
        state3.addOrReplaceChild("shape30", CubeListBuilder.create().texOffs(9, 0).addBox(-6.4F, 3.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state3.addOrReplaceChild("shape40", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -9.0F, 1.9F, 3.0F, 13.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, 0.4024729F, 0.0F));
        state3.addOrReplaceChild("shape3", CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, 2.0F, -7.0F, 13.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-7.3F, 21.7F, -8.1F, 0.11082841F, -0.05305801F, -0.053232543F));
        state3.addOrReplaceChild("shape4", CubeListBuilder.create().texOffs(7, 0).addBox(0.6F, 1.0F, 5.3F, 12.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.08290314F, 0.026354471F));
        state3.addOrReplaceChild("shape5", CubeListBuilder.create().texOffs(8, 15).addBox(0.0F, 1.2F, -8.0F, 13.0F, 2.0F, 13.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -8.1F, 0.034906585F, -0.033161256F, 0.0036651914F));
        state3.addOrReplaceChild("shape19", CubeListBuilder.create().texOffs(9, 0).addBox(-1.2F, 6.9F, -2.6F, 4.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(0.1F, 13.6F, -12.4F, 1.3604841F, 0.0F, 0.0F));
        // shape11 starts at -8 with height 12 in state2, here at -11 with height 15, and in state4
        // at -15 with height 19. Each far end lands on 4, so the base stays put while the spike
        // lengthens.
        state3.addOrReplaceChild("shape11", CubeListBuilder.create().texOffs(9, 0).addBox(-3.4F, -11.0F, 2.6F, 3.0F, 15.0F, 2.0F),
                PartPose.offsetAndRotation(-3.1F, 19.6F, 1.4F, 0.12705997F, -0.72308993F, -0.07016224F));
        state3.addOrReplaceChild("shape14", CubeListBuilder.create().texOffs(9, 0).addBox(-12.4F, 4.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state3.addOrReplaceChild("shape28", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 8.6F, -3.1F, 4.0F, 4.0F, 9.0F),
                PartPose.offsetAndRotation(-9.9F, 14.0F, -11.5F, 1.5182619F, 0.27925268F, 0.0F));
        state3.addOrReplaceChild("shape26", CubeListBuilder.create().texOffs(9, 0).addBox(-0.9F, 3.3F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(5.2F, 18.6F, -11.6F, 0.8196066F, -0.25202554F, -0.0F));
        state3.addOrReplaceChild("shape38", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-9.2F, 22.7F, 6.6F, -0.524995F, -0.43266714F, -0.08726646F));
        // This spike follows the same rule with a step of 4: -10 and 14 in state2, -14 and 18
        // here, and -18 and 22 in state4, all ending at y 4.
        state3.addOrReplaceChild("shape32", CubeListBuilder.create().texOffs(9, 0).addBox(-5.1F, -14.0F, 1.4F, 3.0F, 18.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.10786135F, -0.3042109F, -0.03874631F));
        state3.addOrReplaceChild("shape27", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 6.8F, -2.6F, 5.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-3.9F, 14.0F, -11.5F, 1.5182619F, 0.0F, 0.0F));
        state3.addOrReplaceChild("shape8", CubeListBuilder.create().texOffs(8, 0).addBox(0.0F, 0.9F, -17.0F, 8.0F, 2.0F, 13.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.00715585F, -0.027052604F));
        state3.addOrReplaceChild("shape9", CubeListBuilder.create().texOffs(4, 0).addBox(0.0F, 1.2F, 0.0F, 13.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.07120943F, 0.014660765F));
        state3.addOrReplaceChild("shape6", CubeListBuilder.create().texOffs(4, 0).addBox(-8.5F, 1.1F, 5.0F, 15.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state3.addOrReplaceChild("shape25", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-3.2F, 22.3F, 8.6F, -0.61924285F, -0.05235988F, 0.0F));
        state3.addOrReplaceChild("shape1", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -12.0F, 2.3F, 3.0F, 16.0F, 2.0F),
                PartPose.offsetAndRotation(1.9F, 19.6F, 3.5F, 0.10262536F, 0.7190757F, 0.0F));
        state3.addOrReplaceChild("shape21", CubeListBuilder.create().texOffs(9, 0).addBox(-5.5F, 2.4F, -7.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(11.1F, 18.6F, -7.4F, 0.31415927F, -0.4118977F, 0.0F));
        state3.addOrReplaceChild("shape15", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-11.2F, 22.7F, 3.2F, -0.524995F, -0.7845255F, -0.08726646F));
        // shape34 and shape24 both grow from 15 or 16 tall in state2 to 19 here. Their far ends
        // stay at -15.1+19 = 3.9, so the longest spikes share one base line.
        state3.addOrReplaceChild("shape34", CubeListBuilder.create().texOffs(9, 0).addBox(1.9F, -15.1F, 0.2F, 3.0F, 19.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, 0.14067353F, 0.0F));
        state3.addOrReplaceChild("shape36", CubeListBuilder.create().texOffs(9, 0).addBox(8.5F, -0.8F, -4.2F, 4.0F, 3.0F, 15.0F),
                PartPose.offsetAndRotation(-4.0F, 19.7F, -11.5F, 2.482F, 4.1868954F, -0.25792935F));
        state3.addOrReplaceChild("shape24", CubeListBuilder.create().texOffs(9, 0).addBox(-3.1F, -15.1F, 0.2F, 3.0F, 19.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, -0.2083923F, 0.0F));
        state3.addOrReplaceChild("shape37", CubeListBuilder.create().texOffs(9, 0).addBox(7.5F, -1.0F, -4.2F, 4.0F, 4.0F, 15.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8370599F, -1.1241666F, 0.31415927F));
        state3.addOrReplaceChild("shape13", CubeListBuilder.create().texOffs(9, 0).addBox(-1.0F, -12.9F, 0.1F, 3.0F, 17.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.078888886F, 0.1314233F, 0.0F));

        // state4 is the default group and the only one renderFullBody draws. Besides longer boxes,
        // several parts also change their angles here relative to state3: shape12, shape34, shape1
        // and shape36.
        PartDefinition state4 = partdefinition.addOrReplaceChild("state4", CubeListBuilder.create(), PartPose.ZERO);

        // Both the box and the angles change in this group. The depth goes from 9 to 14, the x
        // angle goes from 1.4964108 to 1.5511663 radians (about 85.7 to 88.9 degrees), and the y
        // angle goes from -0.50963616 to -0.46856958.
        state4.addOrReplaceChild("shape12", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 8.4F, -3.0F, 5.0F, 4.0F, 14.0F),
                PartPose.offsetAndRotation(9.9F, 14.0F, -11.5F, 1.5511663F, -0.46856958F, 0.0F));
        state4.addOrReplaceChild("shape16", CubeListBuilder.create().texOffs(2, 0).addBox(-7.1F, 3.1F, -4.2F, 5.0F, 2.0F, 11.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, 0.20996311F, 0.0F));
        state4.addOrReplaceChild("shape40", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -15.0F, 1.9F, 3.0F, 19.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, 0.4024729F, 0.0F));
        state4.addOrReplaceChild("shape4", CubeListBuilder.create().texOffs(7, 0).addBox(0.6F, 1.0F, 5.3F, 12.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.08290314F, 0.026354471F));
        state4.addOrReplaceChild("shape26", CubeListBuilder.create().texOffs(9, 0).addBox(-0.9F, 3.3F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(5.2F, 18.6F, -11.6F, 0.8196066F, -0.25202554F, -0.0F));
        state4.addOrReplaceChild("shape27", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 6.8F, -2.6F, 5.0F, 2.0F, 16.0F),
                PartPose.offsetAndRotation(-3.9F, 14.0F, -11.5F, 1.5182619F, 0.0F, 0.0F));
        state4.addOrReplaceChild("shape31", CubeListBuilder.create().texOffs(17, 0).addBox(-3.1F, 3.1F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 18.6F, -12.4F, 0.31415927F, -0.27052602F, 0.0F));
        // This is the tallest form of shape13, 21 tall from -16.9, which still ends at y 4.1 like
        // the state2 and state3 forms.
        state4.addOrReplaceChild("shape13", CubeListBuilder.create().texOffs(9, 0).addBox(-1.0F, -16.9F, 0.1F, 3.0F, 21.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.078888886F, 0.1314233F, 0.0F));
        state4.addOrReplaceChild("shape19", CubeListBuilder.create().texOffs(9, 0).addBox(-1.2F, 6.9F, -2.6F, 4.0F, 2.0F, 18.0F),
                PartPose.offsetAndRotation(0.1F, 13.6F, -12.4F, 1.3604841F, 0.0F, 0.0F));
        state4.addOrReplaceChild("shape21", CubeListBuilder.create().texOffs(9, 0).addBox(-5.5F, 2.4F, -7.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(11.1F, 18.6F, -7.4F, 0.31415927F, -0.4118977F, 0.0F));
        state4.addOrReplaceChild("shape18", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -3.2F, 5.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.8196066F, -0.0040142573F, 0.0F));
        state4.addOrReplaceChild("shape38", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-9.2F, 22.7F, 6.6F, -0.524995F, -0.43266714F, -0.08726646F));
        state4.addOrReplaceChild("shape39", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 4.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(5.1F, 22.1F, 8.3F, -0.689056F, 0.36651915F, 0.0F));
        state4.addOrReplaceChild("shape14", CubeListBuilder.create().texOffs(9, 0).addBox(-12.4F, 4.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state4.addOrReplaceChild("shape23", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, -2.0F, -3.8F, 4.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(8.1F, 22.6F, 5.3F, -0.5565855F, 0.57770395F, 0.0F));
        state4.addOrReplaceChild("shape35", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(-9.8F, 18.6F, -9.6F, 0.8196066F, 0.2401573F, -0.0F));
        state4.addOrReplaceChild("shape11", CubeListBuilder.create().texOffs(9, 0).addBox(-3.4F, -15.0F, 2.6F, 3.0F, 19.0F, 2.0F),
                PartPose.offsetAndRotation(-3.1F, 19.6F, 1.4F, 0.12705997F, -0.72308993F, -0.07016224F));
        state4.addOrReplaceChild("shape3", CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, 2.0F, -7.0F, 13.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-7.3F, 21.7F, -8.1F, 0.11082841F, -0.05305801F, -0.053232543F));
        // The box grows to 22 tall. The x tilt also drops from 0.12566371 radians (about 7.2
        // degrees) in state3 to 0.07090827 (about 4.1 degrees), so this spike sits closer to its
        // untilted axis than in the earlier states.
        state4.addOrReplaceChild("shape34", CubeListBuilder.create().texOffs(9, 0).addBox(1.9F, -18.1F, 0.2F, 3.0F, 22.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.07090827F, 0.14067353F, 0.0F));
        state4.addOrReplaceChild("shape9", CubeListBuilder.create().texOffs(4, 0).addBox(0.0F, 1.2F, 0.0F, 13.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.07120943F, 0.014660765F));
        // Besides growing to 20 tall, this part's y angle changes from 0.7190757 to 0.66432023
        // radians, about 41.2 to 38.1 degrees.
        state4.addOrReplaceChild("shape1", CubeListBuilder.create().texOffs(9, 0).addBox(3.8F, -16.0F, 2.3F, 3.0F, 20.0F, 2.0F),
                PartPose.offsetAndRotation(1.9F, 19.6F, 3.5F, 0.10262536F, 0.66432023F, 0.0F));
        state4.addOrReplaceChild("shape5", CubeListBuilder.create().texOffs(8, 15).addBox(0.0F, 1.2F, -8.0F, 13.0F, 2.0F, 13.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -8.1F, 0.034906585F, -0.033161256F, 0.0036651914F));
        state4.addOrReplaceChild("shape37", CubeListBuilder.create().texOffs(9, 0).addBox(7.5F, -1.0F, -4.2F, 4.0F, 4.0F, 15.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8370599F, -1.1241666F, 0.31415927F));
        state4.addOrReplaceChild("shape25", CubeListBuilder.create().texOffs(9, 0).addBox(-0.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-3.2F, 22.3F, 8.6F, -0.61924285F, -0.05235988F, 0.0F));
        state4.addOrReplaceChild("shape29", CubeListBuilder.create().texOffs(9, 0).addBox(-1.4F, 0.0F, -5.2F, 3.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(-5.2F, 21.9F, 8.6F, -0.61924285F, -0.18849556F, 0.0F));
        state4.addOrReplaceChild("shape6", CubeListBuilder.create().texOffs(4, 0).addBox(-8.5F, 1.1F, 5.0F, 15.0F, 2.0F, 9.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state4.addOrReplaceChild("shape17", CubeListBuilder.create().texOffs(9, 0).addBox(-3.0F, 6.9F, -2.2F, 4.0F, 2.0F, 17.0F),
                PartPose.offsetAndRotation(7.1F, 13.6F, -12.1F, 1.3430308F, -0.20943952F, 0.0F));
        state4.addOrReplaceChild("shape15", CubeListBuilder.create().texOffs(2, 0).addBox(-0.4F, -0.8F, -4.2F, 3.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(-11.2F, 22.7F, 3.2F, -0.524995F, -0.7845255F, -0.08726646F));
        state4.addOrReplaceChild("shape22", CubeListBuilder.create().texOffs(4, 0).addBox(-3.1F, 0.0F, -5.2F, 5.0F, 2.0F, 7.0F),
                PartPose.offsetAndRotation(2.8F, 22.0F, 8.6F, -0.61924285F, 0.12217305F, 0.0F));
        state4.addOrReplaceChild("shape30", CubeListBuilder.create().texOffs(9, 0).addBox(-6.4F, 3.1F, -5.2F, 6.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.21589723F, 0.0F));
        state4.addOrReplaceChild("shape28", CubeListBuilder.create().texOffs(9, 0).addBox(-2.3F, 8.6F, -3.1F, 4.0F, 4.0F, 14.0F),
                PartPose.offsetAndRotation(-9.9F, 14.0F, -11.5F, 1.5182619F, 0.27925268F, 0.0F));
        // The box is the same as in state2 and state3, but the y angle goes from 4.1868954 to
        // 4.2020793 and the z angle from -0.25792935 to -0.45531917.
        state4.addOrReplaceChild("shape36", CubeListBuilder.create().texOffs(9, 0).addBox(8.5F, -0.8F, -4.2F, 4.0F, 3.0F, 15.0F),
                PartPose.offsetAndRotation(-4.0F, 19.7F, -11.5F, 2.482F, 4.2020793F, -0.45531917F));
        state4.addOrReplaceChild("shape32", CubeListBuilder.create().texOffs(9, 0).addBox(-5.1F, -18.0F, 1.4F, 3.0F, 22.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.10786135F, -0.3042109F, -0.03874631F));
        state4.addOrReplaceChild("shape8", CubeListBuilder.create().texOffs(8, 0).addBox(0.0F, 0.9F, -17.0F, 8.0F, 2.0F, 13.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, 0.00715585F, -0.027052604F));
        state4.addOrReplaceChild("shape10", CubeListBuilder.create().texOffs(4, 0).addBox(-9.5F, 1.1F, 0.0F, 14.0F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-4.2F, 22.2F, -3.0F, 0.034906585F, -0.033161256F, -0.03822271F));
        state4.addOrReplaceChild("shape24", CubeListBuilder.create().texOffs(9, 0).addBox(-3.1F, -18.1F, 0.2F, 3.0F, 22.0F, 2.0F),
                PartPose.offsetAndRotation(0.1F, 19.6F, 2.6F, 0.12566371F, -0.2083923F, 0.0F));
        state4.addOrReplaceChild("shape7", CubeListBuilder.create().texOffs(4, 0).addBox(-7.0F, 0.9F, -16.0F, 7.0F, 2.0F, 12.0F),
                PartPose.offsetAndRotation(-0.2F, 22.0F, -3.0F, 0.034906585F, -0.004363323F, -0.040317107F));
        state4.addOrReplaceChild("shape20", CubeListBuilder.create().texOffs(9, 0).addBox(-1.1F, 3.1F, -5.2F, 4.0F, 2.0F, 6.0F),
                PartPose.offsetAndRotation(0.1F, 18.6F, -12.4F, 0.31415927F, 0.0F, 0.0F));
        state4.addOrReplaceChild("shape33", CubeListBuilder.create().texOffs(9, 0).addBox(3.5F, 2.0F, -4.2F, 4.0F, 2.0F, 10.0F),
                PartPose.offsetAndRotation(6.0F, 18.7F, -11.5F, 0.8196066F, -0.67038095F, -0.0F));

        // texOffs pixel coordinates are divided by this 256 by 128 size to get UVs. A texture of a
        // different aspect would map every box to the wrong area. The widest nets here, such as
        // state4's 5x4x14 shape12 at (9,0), need 2*(5+14) = 38 wide and 18 tall, so they span u 9
        // to 47 and v 0 to 18, well inside the sheet.
        return LayerDefinition.create(meshdefinition, 256, 128);
    }

    /**
     * The body is empty, so no part pose is ever changed from its baked value. Limb swing, age and
     * head inputs are all ignored, and for a given currentState the model looks the same on every
     * frame.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Draws only the group picked by currentState, using the caller's PoseStack and buffer as they
     * are, so the caller must already have placed and oriented the entity. The other three groups
     * emit no vertices, and changing currentState takes effect on the next call. light, overlay
     * and color go unchanged to the chosen group's render.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // The checks run in order 1, 2, 3, and the final else catches everything else. For
        // example, currentState = 7 fails all three tests and draws state4, just as 4 does.
        if (currentState == 1) {
            state1.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        } else if (currentState == 2) {
            state2.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        } else if (currentState == 3) {
            state3.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        } else {
            state4.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        }
    }

    /**
     * Generate a double larger body
     */
    public void renderFullBody(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {

        // --- Parte 1: A Prisão completa ---
        poseStack.pushPose();
        // Esticamos nele verticalmente em torno de y = 1.5.
        poseStack.translate(0.0F, 1.5F, 0.0F);
        // PoseStack multiplies each new transform onto the right, so a vertex is first shifted by
        // -1.5, then scaled, then shifted back by +1.5. The result is y' = 1.5 + 1.95*(y - 1.5). A
        // point at y 1.5 stays where it is, and one at y 0.5 moves to 1.5 - 1.95 = -0.45.
        poseStack.scale(1.0F, 1.95F, 1.0F);
        // Without this shift and the one before the scale, the stretch would pivot on y 0, and a
        // point at y 1.5 would move to 1.5*1.95 = 2.925, lifting the whole base away from its
        // usual place.
        poseStack.translate(0.0F, -1.5F, 0.0F);

        // These pose values are in blocks, but the cubes are in pixels, and ModelPart.render
        // divides part offsets by 16. So y 1.5 here equals 24 pixels in model space, near the
        // floor slabs, whose pivots sit at about y 22.
        state4.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        // Popping here undoes the stretch, so the second copy starts from the caller's pose and
        // not from the 1.95 scale.
        poseStack.popPose();

        // --- Parte 2: Segunda cópia, girada 180° e escalada ---
        poseStack.pushPose();
        // This shift is the last step applied to vertices, after the scale and the turn below. It
        // moves the whole second copy by -0.55 blocks along y in the caller's frame.
        poseStack.translate(0.0F, -0.55F, 0.0F);
        // A 180 degree turn about +Y negates x and z. Parts built at negative z therefore end up
        // at positive z, and the turn pivots on the model origin, not on y 1.5.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Worked example for one vertex of this copy: (0.5, 1.5, 0) scales to (0.475, 1.875, 0),
        // turns to (-0.475, 1.875, 0), then shifts to (-0.475, 1.325, 0).
        poseStack.scale(0.95F, 1.25F, 0.95F);

        // This call does not read currentState either, so both copies always show the state4 shape
        // with the same light, overlay and color. Where the two transforms place cubes in the same
        // space, the copies overlap.
        state4.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
        // Every pushPose in this method has a matching popPose, so the caller gets back its
        // PoseStack in the state it passed in.
        poseStack.popPose();
    }
}
