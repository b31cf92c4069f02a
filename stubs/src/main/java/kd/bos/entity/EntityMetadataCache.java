// Stand-in for the host platform's EntityMetadataCache: entity types from the metadata resources, cached.
package kd.bos.entity;

import kd.bos.stub.Meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, e -> new MainEntityType(e, Meta.get(e)));
    }
}
