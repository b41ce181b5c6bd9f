// Stand-in for the Confluence host that loads the plug-in: its JNDI naming, holding the DataSource
// of the host's settings (look-up and listing only).
package com.lorrirel.host;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JNDI from the static BOUND map: the first bind installs this builder once, and every
 * initial context is a proxy whose calls go to invoke.
 */
class Jndi implements InitialContextFactoryBuilder, InvocationHandler {
    private static final Map<String, Object> BOUND = new ConcurrentHashMap<String, Object>();

    static synchronized void bind(String name, Object value) throws Exception {
        if (!NamingManager.hasInitialContextFactoryBuilder()) NamingManager.setInitialContextFactoryBuilder(new Jndi());
        BOUND.put(name, value);
    }

    public InitialContextFactory createInitialContextFactory(Hashtable<?, ?> environment) {
        return new InitialContextFactory() {
            public Context getInitialContext(Hashtable<?, ?> env) {
                return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] {Context.class}, Jndi.this);
            }
        };
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String name = args == null || args.length == 0 ? null : String.valueOf(args[0]);
        if (method.getName().equals("lookup")) {
            if (BOUND.containsKey(name)) return BOUND.get(name);
            throw new NameNotFoundException(name);
        } else if (method.getName().equals("list")) {
            final List<NameClassPair> list = new ArrayList<NameClassPair>();
            List<String> seen = new ArrayList<String>();
            for (Map.Entry<String, Object> e : BOUND.entrySet()) {
                if (!e.getKey().startsWith(name + "/")) continue;
                String rest = e.getKey().substring(name.length() + 1);
                String child = rest.split("/")[0];
                if (!seen.contains(child)) {
                    seen.add(child);
                    list.add(new NameClassPair(child, rest.contains("/") ? Context.class.getName() : e.getValue().getClass().getName()));
                }
            }
            final Iterator<NameClassPair> it = list.iterator();
            return new NamingEnumeration<NameClassPair>() {
                public NameClassPair next() { return it.next(); }
                public boolean hasMore() { return it.hasNext(); }
                public void close() { }
                public boolean hasMoreElements() { return it.hasNext(); }
                public NameClassPair nextElement() { return it.next(); }
            };
        }
        // Every Context method except lookup and list, close included, throws
        // OperationNotSupportedException here, where a JNDI context supports them.
        throw new OperationNotSupportedException(method.getName());
    }
}
