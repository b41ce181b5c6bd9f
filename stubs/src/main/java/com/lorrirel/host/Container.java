// Stand-in for the Confluence host that loads the plug-in: its bean container
// (constructor injection by type, one bean per type, List<X> gets every bean of type X; setter injection by type).
package com.lorrirel.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Container {
    /** Bean classes in declaration order; the value is the instance once made. */
    private final Map<Class<?>, Object> beans = new LinkedHashMap<Class<?>, Object>();
    private final List<Class<?>> creating = new ArrayList<Class<?>>();

    /** Declares a bean class, made on first use. */
    public void declare(Class<?> cls) {
        if (!beans.containsKey(cls)) beans.put(cls, null);
    }

    /** Adds a ready-made bean. */
    public void add(Object bean) {
        beans.put(bean.getClass(), bean);
    }

    /** The one bean of this type (made if needed), or null when there is none. */
    public synchronized <T> T get(Class<T> type) {
        List<Class<?>> found = classesOf(type);
        if (found.contains(type)) return type.cast(instance(type));
        if (found.size() > 1) throw new IllegalStateException("More than one bean of type " + type.getName() + ": " + found);
        return found.isEmpty() ? null : type.cast(instance(found.get(0)));
    }

    /** Every bean of this type, in declaration order. */
    public synchronized <T> List<T> getAll(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Class<?> cls : classesOf(type)) result.add(type.cast(instance(cls)));
        return result;
    }

    private List<Class<?>> classesOf(Class<?> type) {
        List<Class<?>> found = new ArrayList<Class<?>>();
        for (Class<?> cls : beans.keySet()) if (type.isAssignableFrom(cls)) found.add(cls);
        return found;
    }

    private Object instance(Class<?> cls) {
        Object bean = beans.get(cls);
        if (bean == null) {
            bean = create(cls);
            beans.put(cls, bean);
        }
        return bean;
    }

    /** A new instance of cls, built through its public constructor with the most parameters. */
    public synchronized <T> T create(Class<T> cls) {
        if (creating.contains(cls)) throw new IllegalStateException("Circular dependency: " + creating + " -> " + cls.getName());
        creating.add(cls);
        try {
            Constructor<?> best = null;
            for (Constructor<?> c : cls.getConstructors()) {
                if (best == null || c.getParameterTypes().length > best.getParameterTypes().length) best = c;
            }
            if (best == null) throw new IllegalStateException("No public constructor: " + cls.getName());
            Class<?>[] types = best.getParameterTypes();
            Type[] generic = best.getGenericParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == List.class && generic[i] instanceof ParameterizedType) {
                    args[i] = getAll((Class<?>) ((ParameterizedType) generic[i]).getActualTypeArguments()[0]);
                } else {
                    args[i] = get(types[i]);
                    if (args[i] == null) throw new IllegalStateException("No bean of type " + types[i].getName() + " for " + cls.getName());
                }
            }
            return cls.cast(best.newInstance(args));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        } finally {
            creating.remove(cls);
        }
    }

    /** Calls each one-argument setter whose parameter type a bean has. */
    public void autowire(Object target) {
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (!m.getName().startsWith("set") || p.length != 1 || p[0].isPrimitive() || p[0] == Object.class) continue;
            if (p[0].getName().startsWith("java.")) continue;
            try {
                List<Class<?>> found = classesOf(p[0]);
                if (found.size() == 1) m.invoke(target, instance(found.get(0)));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot call " + m, e);
            }
        }
    }
}
