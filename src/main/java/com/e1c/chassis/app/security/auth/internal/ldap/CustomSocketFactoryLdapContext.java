/*
 * Forwards each LdapContext method, from Context, DirContext or LdapContext alike, to one wrapped
 * context through the private execute method. execute runs the call inside the context class
 * loader template, wraps a NamingException in UncheckedNamingException to carry it out of the
 * template's lambda, and unwraps it again, so callers get exactly what the wrapped context threw.
 * The thread's LdapSocketFactory delegate must be set before the wrapped context is made, and
 * close ends that per-thread handover.
 */
package com.e1c.chassis.app.security.auth.internal.ldap;

import com.e1c.chassis.app.security.auth.internal.UncheckedNamingException;
import com.e1c.chassis.gears.classloader.ContextClassLoaderTemplate;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

/**
 * LDAP context made with {@link LdapSocketFactory}. Every call passes to the wrapped context inside
 * the context class loader template, so a call that opens a connection (a reconnect, a referral)
 * finds LdapSocketFactory by its class name again. Closing it also removes the thread's socket
 * factory delegate.
 */
class CustomSocketFactoryLdapContext implements LdapContext {
    /**
     * The context that does the work; the wrapper keeps no state beyond it and the template.
     */
    private final LdapContext delegate;
    /**
     * Runs each delegated call; execute gives it a lambda that ignores the argument the template
     * passes in.
     */
    private final ContextClassLoaderTemplate template;

    /**
     * Takes both as given and sets nothing on the thread; the delegate context already exists by
     * now, so LdapSocketFactory's thread delegate was needed before this point.
     */
    CustomSocketFactoryLdapContext(LdapContext delegate, ContextClassLoaderTemplate template) {
        this.delegate = delegate;
        this.template = template;
    }

    /**
     * Removes the socket factory delegate in finally, so the thread loses it even when closing the
     * wrapped context throws. ThreadLocal removal acts only on the calling thread: closing from
     * another thread removes that thread's delegate, not the one set where the context was made.
     */
    @Override
    public void close() throws NamingException {
        try {
            execute(() -> {
                delegate.close();
                // null only satisfies NamingCall's result type; every void method below does the
                // same.
                return null;
            });
        } finally {
            LdapSocketFactory.removeDelegate();
        }
    }

    /**
     * The Name and String overloads here and below forward the argument untouched, leaving all
     * parsing to the wrapped context.
     */
    @Override
    public Object lookup(Name name) throws NamingException {
        return execute(() -> delegate.lookup(name));
    }

    @Override
    public Object lookup(String name) throws NamingException {
        return execute(() -> delegate.lookup(name));
    }

    /**
     * Under the Context contract bind fails with NameAlreadyBoundException when the name is
     * already bound, while rebind below replaces the binding.
     */
    @Override
    public void bind(Name name, Object obj) throws NamingException {
        execute(() -> {
            delegate.bind(name, obj);
            return null;
        });
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        execute(() -> {
            delegate.bind(name, obj);
            return null;
        });
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        execute(() -> {
            delegate.rebind(name, obj);
            return null;
        });
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        execute(() -> {
            delegate.rebind(name, obj);
            return null;
        });
    }

    /**
     * Under the Context contract unbinding a name that is not bound succeeds, while a missing
     * intermediate context fails with NameNotFoundException.
     */
    @Override
    public void unbind(Name name) throws NamingException {
        execute(() -> {
            delegate.unbind(name);
            return null;
        });
    }

    @Override
    public void unbind(String name) throws NamingException {
        execute(() -> {
            delegate.unbind(name);
            return null;
        });
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        execute(() -> {
            delegate.rename(oldName, newName);
            return null;
        });
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        execute(() -> {
            delegate.rename(oldName, newName);
            return null;
        });
    }

    /**
     * list gives names with class names only; listBindings below also carries the bound objects.
     */
    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return execute(() -> delegate.list(name));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return execute(() -> delegate.list(name));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return execute(() -> delegate.listBindings(name));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return execute(() -> delegate.listBindings(name));
    }

    /**
     * Under the Context contract destroying a subcontext whose name is not bound succeeds.
     */
    @Override
    public void destroySubcontext(Name name) throws NamingException {
        execute(() -> {
            delegate.destroySubcontext(name);
            return null;
        });
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        execute(() -> {
            delegate.destroySubcontext(name);
            return null;
        });
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return execute(() -> delegate.createSubcontext(name));
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        return execute(() -> delegate.createSubcontext(name));
    }

    /**
     * Unlike lookup, lookupLink does not follow a link in the terminal component of the name.
     */
    @Override
    public Object lookupLink(Name name) throws NamingException {
        return execute(() -> delegate.lookupLink(name));
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return execute(() -> delegate.lookupLink(name));
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return execute(() -> delegate.getNameParser(name));
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return execute(() -> delegate.getNameParser(name));
    }

    /**
     * Composes name with prefix, prefix being this context's name relative to an ancestor; it
     * still runs through execute like every other method.
     */
    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return execute(() -> delegate.composeName(name, prefix));
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        return execute(() -> delegate.composeName(name, prefix));
    }

    /**
     * Returns the property's previous value, or null when it had none; the change applies to the
     * wrapped context's environment.
     */
    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return execute(() -> delegate.addToEnvironment(propName, propVal));
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return execute(() -> delegate.removeFromEnvironment(propName));
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return execute(() -> delegate.getEnvironment());
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return execute(() -> delegate.getNameInNamespace());
    }

    @Override
    public Attributes getAttributes(Name name) throws NamingException {
        return execute(() -> delegate.getAttributes(name));
    }

    @Override
    public Attributes getAttributes(String name) throws NamingException {
        return execute(() -> delegate.getAttributes(name));
    }

    /**
     * A null attrIds asks for every attribute, an empty array for none.
     */
    @Override
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        return execute(() -> delegate.getAttributes(name, attrIds));
    }

    @Override
    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        return execute(() -> delegate.getAttributes(name, attrIds));
    }

    /**
     * modOp is one of DirContext's ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE and
     * applies to every attribute in attrs.
     */
    @Override
    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.modifyAttributes(name, modOp, attrs);
            return null;
        });
    }

    @Override
    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.modifyAttributes(name, modOp, attrs);
            return null;
        });
    }

    /**
     * The ModificationItem overloads apply their items in array order.
     */
    @Override
    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        execute(() -> {
            delegate.modifyAttributes(name, mods);
            return null;
        });
    }

    @Override
    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        execute(() -> {
            delegate.modifyAttributes(name, mods);
            return null;
        });
    }

    /**
     * The three-argument bind and rebind also store attrs with the object.
     */
    @Override
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.bind(name, obj, attrs);
            return null;
        });
    }

    @Override
    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.bind(name, obj, attrs);
            return null;
        });
    }

    @Override
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.rebind(name, obj, attrs);
            return null;
        });
    }

    @Override
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        execute(() -> {
            delegate.rebind(name, obj, attrs);
            return null;
        });
    }

    @Override
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        return execute(() -> delegate.createSubcontext(name, attrs));
    }

    @Override
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        return execute(() -> delegate.createSubcontext(name, attrs));
    }

    @Override
    public DirContext getSchema(Name name) throws NamingException {
        return execute(() -> delegate.getSchema(name));
    }

    @Override
    public DirContext getSchema(String name) throws NamingException {
        return execute(() -> delegate.getSchema(name));
    }

    @Override
    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        return execute(() -> delegate.getSchemaClassDefinition(name));
    }

    @Override
    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        return execute(() -> delegate.getSchemaClassDefinition(name));
    }

    /**
     * A null attributesToReturn returns all attributes of each match, an empty array none.
     */
    @Override
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        return execute(() -> delegate.search(name, matchingAttributes, attributesToReturn));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        return execute(() -> delegate.search(name, matchingAttributes, attributesToReturn));
    }

    /**
     * Without attributesToReturn every attribute of each matching entry comes back.
     */
    @Override
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
        return execute(() -> delegate.search(name, matchingAttributes));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
        return execute(() -> delegate.search(name, matchingAttributes));
    }

    /**
     * The filter text goes to the wrapped context as it is, so any value placed in it must already
     * be escaped.
     */
    @Override
    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
        return execute(() -> delegate.search(name, filter, cons));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
        return execute(() -> delegate.search(name, filter, cons));
    }

    /**
     * Here the wrapped context puts filterArgs into the {0}, {1} places of filterExpr with
     * escaping, so a value a*b is sent as a\2ab.
     */
    @Override
    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        return execute(() -> delegate.search(name, filterExpr, filterArgs, cons));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        return execute(() -> delegate.search(name, filterExpr, filterArgs, cons));
    }

    /**
     * The request's createExtendedResponse decodes the server's reply into the returned object.
     */
    @Override
    public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
        return execute(() -> delegate.extendedOperation(request));
    }

    @Override
    public LdapContext newInstance(Control[] requestControls) throws NamingException {
        return execute(() -> delegate.newInstance(requestControls));
    }

    /**
     * reconnect opens a new connection, so the thread's LdapSocketFactory delegate must still be
     * set, or getDefault throws IllegalStateException.
     */
    @Override
    public void reconnect(Control[] connCtls) throws NamingException {
        execute(() -> {
            delegate.reconnect(connCtls);
            return null;
        });
    }

    @Override
    public Control[] getConnectControls() throws NamingException {
        return execute(() -> delegate.getConnectControls());
    }

    /**
     * The controls apply to the requests this context makes from now on.
     */
    @Override
    public void setRequestControls(Control[] requestControls) throws NamingException {
        execute(() -> {
            delegate.setRequestControls(requestControls);
            return null;
        });
    }

    @Override
    public Control[] getRequestControls() throws NamingException {
        return execute(() -> delegate.getRequestControls());
    }

    /**
     * Controls the server sent with the most recent response on this context.
     */
    @Override
    public Control[] getResponseControls() throws NamingException {
        return execute(() -> delegate.getResponseControls());
    }
    /**
     * Runs the call under the template and returns its result; a NamingException is wrapped inside
     * the lambda and unwrapped by the catch below.
     */
    private <R> R execute(NamingCall<R> call) throws NamingException {
        try {
            // The argument the template hands in is not used.
            return template.execute(context -> {
                try {
                    return call.call();
                } catch (NamingException e) {
                    throw new UncheckedNamingException(e);
                }
            });
        } catch (UncheckedNamingException e) {
            // The cast holds for the exceptions made just above, whose cause is the
            // NamingException caught there.
            throw (NamingException) e.getCause();
        }
    }

    /**
     * A Callable narrowed to NamingException, so each forwarding lambda can call a checked JNDI
     * method directly.
     */
    private interface NamingCall<R> {
        R call() throws NamingException;
    }
}
