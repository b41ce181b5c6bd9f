package com.lorrirel.base.renderer;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Helps find the best handler for a particular column, based on the "type" in the RDBMS.
 *
 */
public class RendererManagerImpl implements RendererManager {

    private final Map<String, Renderer> renderers;

    public RendererManagerImpl(List<Renderer> rendererModules) {
        // ImmutableMap keeps registration order for the scoring loop, and build() throws if two
        // renderers share a key.
        ImmutableMap.Builder<String, Renderer> builder = ImmutableMap.builder();
        for (Renderer r: rendererModules) {
            builder.put(r.getKey(), r);
        }

        renderers = builder.build();
    }

    /**
     * @return an "most likely" renderer for the type.
     * @param rendererKey if not null and known, returns specifically the handler for that name.
     */
    @Override
    public Renderer getRenderer(String rendererKey, int type, String columnName) {
        // An explicit known key wins even over the POSITION and ID names; an unknown key falls
        // through.
        if (rendererKey != null && renderers.containsKey(rendererKey)) {
            return renderers.get(rendererKey);
        }

        // the "POSITION" column is not displayed
        if ("POSITION".equals(columnName)) {
            // Returns null if no renderer with this key was registered.
            return renderers.get("hidden-column-renderer");
        }

        // ID column should always get the same renderer
        if ("ID".equals(columnName)) {
            return renderers.get("id-renderer");
        }


        // 1. who among these renderers likes better the column?
        Renderer chosen = null;
        int max = -1;
        // Strict > lets the first registered renderer win a tie; any score of 0 or more beats -1.
        for (Renderer renderer : renderers.values()) {
            int likeDegree = renderer.likes(type, columnName);
            if (likeDegree > max) {
                max = likeDegree;
                chosen = renderer;
            }
        }
        if (chosen != null) {
            return chosen;
        }

        // 2. No handler found: report the name of the type from java.sql.Types
        String typeString = null;
        for (Field f : Types.class.getFields()) {
            f.setAccessible(true);
            try {
                // Types holds public static int constants, so getInt(null) reads them; if none
                // matches, the message shows null.
                if (f.getType() == int.class && type == f.getInt(null)) {
                    typeString = f.getName();
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        throw new RuntimeException("No renderer for " + rendererKey + " sql type: " + type + "(" + typeString + ")");
    }

    @Override
    public IDRenderer getIDRenderer() {
        return (IDRenderer) renderers.get("id-renderer");
    }

    @Override
    public HiddenColumnRenderer getHiddenColumnRenderer() {
        return (HiddenColumnRenderer) renderers.get("hidden-column-renderer");
    }
}
