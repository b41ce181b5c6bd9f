package com.lorrirel.core.renderer2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.List;
import java.util.Map;

public class Renderer2ManagerImpl implements Renderer2Manager {

    private final Map<String, Renderer2> renderers2;

    /**
     * Construction fails if two modules share a key, because ImmutableMap's build() rejects
     * duplicate keys. Iteration order of the map follows the order of this list.
     */
    public Renderer2ManagerImpl(List<Renderer2> rendererModules) {
        ImmutableMap.Builder<String, Renderer2> renderers2Builder = ImmutableMap.builder();
        for (Renderer2 rendererModule: rendererModules) {
            renderers2Builder.put(rendererModule.getKey(), rendererModule);
        }
        renderers2 = renderers2Builder.build();
    }

    @Override
    public Renderer2 getRenderer2(String key) {
        return renderers2.get(key);
    }

    @Override
    public Renderer2 getPositionRenderer() {
        // A renderer with key "as-string" must be registered; otherwise this throws
        // NullPointerException.
        return Preconditions.checkNotNull(renderers2.get("as-string"));
    }

    /**
     * Returns the renderer appropriate for the given column.
     * 
     * Position columns get the position renderer; otherwise the renderer with the highest "like" level is returned.
     * 
     * If no renderer is available, a runtime exception is thrown due to the lack of display capabilities.
     * 
     * @param position the index of the column
     * @param columnSqlType the sql type of the column
     * @param columnName the name of the column
     * @return the chosen renderer
     */
    @Override
    public Renderer2 getRenderer2(int position, int columnSqlType, String columnName) {
        // Special case: position trumps everything
        if (Objects.equal("LORRIREL_POSITION", columnName)
            || (Objects.equal("POSITION", columnName) && position == 1)) {
            return getPositionRenderer();
        }

        // Select the renderer based on the closest match mode; ensures we can get a renderer no matter
        // what the description or sql type is.
        Renderer2 best = null;
        // Starting at -1 means any renderer scoring 0 or more can win, and one scoring below 0 is
        // never picked. On a tie the earlier renderer in list order wins, because the comparison
        // is strict.
        int bestCoeff = -1;
        for (Renderer2 renderer2:renderers2.values()) {
            int curResult = renderer2.likes(position, columnSqlType, columnName);
            if (curResult>bestCoeff) {
                bestCoeff = curResult;
                best = renderer2;
            }
        }
        
        // Best result
        if (best!=null) {
            return best;
        }
        
        // Exception case
        String typeName = null;
        // This lookup only serves the error message. If several int constants share the value, the
        // last one found wins. If none matches, the name prints as "null".
        for (Field f:Types.class.getFields()) {
            f.setAccessible(true);
            try {
                if (f.getType()==int.class && columnSqlType==f.getInt(null)) {
                    typeName = f.getName();
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e); // Can't happen
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e); // Can't happen
            }
        }
        throw new RuntimeException("No renderer for sql type: "+columnSqlType+"("+typeName +")");
    }

}
