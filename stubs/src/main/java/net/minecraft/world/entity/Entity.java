// Stand-in for Minecraft's Entity: UUID, type, level, position, rotation, tags, vehicle, name and removal.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new LinkedHashSet<>();
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private boolean customNameVisible, noGravity, invisible, silent;
    public int tickCount;
    public float fallDistance;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void copyPosition(Entity other) { moveTo(other.x, other.y, other.z, other.yRot, other.xRot); }
    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    /**
     * Every type here is 1.8 high and 0.6 wide (0.3 either side of x and z), where Minecraft uses
     * each type's own size.
     */
    public float getBbHeight() { return 1.8f; }
    public AABB getBoundingBox() {
        double w = 0.3;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    /**
     * Does nothing here, unlike Minecraft, where it recomputes the size and bounding box.
     */
    public void refreshDimensions() {}

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    /**
     * With no custom name this is a literal of the type's id path, such as "armor_stand", where
     * Minecraft gives the type's translatable description.
     */
    public Component getName() { return customName != null ? customName : Component.literal(type.getName()); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void setInvisible(boolean v) { invisible = v; }
    public void setSilent(boolean v) { silent = v; }

    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    /** Removes the entity from its level; the level posts EntityLeaveLevelEvent if it held it. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        stopRiding();
        ejectPassengers();
        if (level != null) level.removeEntity(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    /** Posts EntityMountEvent; rides the vehicle unless it is cancelled. */
    public boolean startRiding(Entity vehicle) {
        // Only riding itself or its present vehicle is refused here; Minecraft also refuses a
        // vehicle whose chain of vehicles leads back to this entity, and checks canRide and
        // canAddPassenger.
        if (vehicle == this || this.vehicle == vehicle) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    /** Posts EntityMountEvent (dismounting); stays on when it is cancelled. */
    public void stopRiding() {
        if (vehicle == null) return;
        if (!isRemoved() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void ejectPassengers() { new ArrayList<>(passengers).forEach(Entity::stopRiding); }

    /** One line for the dev server's entity listing. */
    public String describe() {
        return uuid + " " + type + " \"" + getName().getString() + "\" " + position() + (tags.isEmpty() ? "" : " tags=" + tags);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + getName().getString() + " " + uuid + "]"; }
}
