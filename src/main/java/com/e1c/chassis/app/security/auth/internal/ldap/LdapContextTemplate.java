package com.e1c.chassis.app.security.auth.internal.ldap;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.function.Function;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * LDAP context template.
 * <p>
 * Manages closing of LDAP context.
 *
 * @param <E> Exception type that may be thrown when converting {@link NamingException} to checked exceptions.
 */
public class LdapContextTemplate<E extends Exception> {
    private final ILdapContextFactory factory;
    private final String bindDn;
    private final String bindPassword;
    private final Class<E> exceptionClass;

    /**
     * Creates LDAP context template that allows for checked exception conversion.
     *
     * <p>
     * To support converting to different exception, different templates should be created
     * supporting those exceptions.
     * </p>
     *
     * @param factory        LDAP context factory.
     * @param bindDn         The DN of to be bound to object.
     * @param bindPassword   Password of the token.
     * @param exceptionClass The exception class to convert raised {@link NamingException} to. The
     *                       provided exception class must have a public
     *                       constructor accepting the message; the original {@link NamingException}
     *                       is set as its cause.
     */
    public LdapContextTemplate(
            ILdapContextFactory factory, String bindDn, String bindPassword, Class<E> exceptionClass) {
        this.factory = factory;
        this.bindDn = bindDn;
        this.bindPassword = bindPassword;
        this.exceptionClass = exceptionClass;
    }

    /**
     * Executes the function with a newly created {@link LdapContext} and converts {@link NamingException} exceptions.
     *
     * @param function Function to be executed.
     * @param <R>      Function return type.
     *
     * @return Function return value.
     *
     * @throws E If failed to create or close the LDAP context.
     */
    public <R> R execute(Function<LdapContext, R> function)
            throws E {
        try {
            // A new context is created and bound for every call and always closed, whether the
            // function returns or throws.
            LdapContext context = factory.createLdapContext(bindDn, bindPassword);

            try {
                return function.apply(context);
            } finally {
                // close() can throw NamingException, which is converted like a creation failure.
                // If it throws while an exception from the function is propagating, the close
                // failure replaces that exception.
                context.close();
            }
        } catch (NamingException e) {
            // Only NamingException is converted; runtime exceptions from the function pass through
            // unchanged.
            throw newException(IMessagesList.Messages.failed_to_execute(), e);
        }
    }

    /**
     * Instantiates the exception by calling reflection constructor requesting message and cause parameters.
     *
     * @param message Exception message string
     * @param cause   Original exception.
     *
     * @return Exception instance.
     */
    private E newException(String message, Throwable cause) {
        E exception;
        try {
            // getConstructor finds only a public (String) constructor. A class without
            // one fails with NoSuchMethodException, wrapped in PrivilegedActionException.
            Constructor<E> constructor = AccessController.doPrivileged(
                (PrivilegedExceptionAction<Constructor<E>>) () -> exceptionClass.getConstructor(String.class));
            exception = constructor.newInstance(message);
            exception.initCause(cause);
        } catch (PrivilegedActionException | InvocationTargetException e) {
            // For PrivilegedActionException the cause is the lookup failure; for
            // InvocationTargetException it is whatever the exception's constructor threw.
            throw new IllegalStateException("Invalid exception class", e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Invalid exception class", e);
        }
        return exception;
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to execute.")
        String failed_to_execute();
    }
}
