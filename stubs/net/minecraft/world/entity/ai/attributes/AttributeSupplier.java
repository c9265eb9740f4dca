// Stand-in for Minecraft's AttributeSupplier: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() {
        return new Builder();
    }

    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.replaceFrom(template);
        return instance;
    }

    public Map<Holder<Attribute>, AttributeInstance> createInstances() {
        Map<Holder<Attribute>, AttributeInstance> result = new LinkedHashMap<>();
        for (Holder<Attribute> attribute : instances.keySet()) {
            result.put(attribute, createInstance(attribute));
        }
        return result;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder add(Holder<Attribute> attribute) {
            builder.put(attribute, new AttributeInstance(attribute));
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            AttributeInstance instance = new AttributeInstance(attribute);
            instance.setBaseValue(baseValue);
            builder.put(attribute, instance);
            return this;
        }

        /**
         * This builder still accepts adds after build; Minecraft's builder throws once it has
         * built.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(builder);
        }
    }
}
