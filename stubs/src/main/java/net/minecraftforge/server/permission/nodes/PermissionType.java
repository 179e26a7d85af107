// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.nodes.PermissionType (the value type of a node).
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String typeName;

    public PermissionType(Class<T> typeToken, String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
