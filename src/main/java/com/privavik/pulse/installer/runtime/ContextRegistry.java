package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.module.SequenceMachine;
import com.privavik.pulse.installer.runtime.context.InstallerContextData;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The contexts of a run: one instance per context interface, made on first use from the
 * registered implementation, each with its own data store.
 */
public class ContextRegistry implements IScopedContextProvider {

	private final Map<Class<?>, Supplier<?>> factories = new ConcurrentHashMap<Class<?>, Supplier<?>>();
	private final Map<Class<?>, Object> contexts = new ConcurrentHashMap<Class<?>, Object>();
	private volatile Object container;
	private volatile SequenceMachine machine;

	public <T> void register(Class<T> type, Supplier<? extends T> factory) {
		factories.put(type, factory);
	}

	/**
	 * Registers an implementation by class name; a missing class fails only when the context is used.
	 */
	public void register(Class<?> type, final String implementation) {
		factories.put(type, () -> {
			try {
				Constructor<?> constructor = Class.forName(implementation).getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new IllegalStateException("Cannot create the context " + implementation, e);
			}
		});
	}

	/**
	 * Registers an implementation for each context interface it implements.
	 */
	public void register(Class<? extends ITypedContext> implementation) {
		for (Class<?> type : implementation.getInterfaces()) {
			if (ITypedContext.class.isAssignableFrom(type) && type != ITypedContext.class) {
				register(type, implementation.getName());
			}
		}
	}

	@Override
	public <T> T getContext(Class<T> type) {
		Object context = contexts.get(type);
		if (context == null) {
			Supplier<?> factory = factories.get(type);
			if (factory == null) {
				throw new IllegalStateException("No implementation of " + type.getName());
			}
			context = factory.get();
			if (context instanceof ITypedContext) {
				try {
					((ITypedContext) context).init(this, new InstallerContextData());
				} catch (TypedContextInitException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			Object previous = contexts.putIfAbsent(type, context);
			context = previous == null ? context : previous;
		}
		return type.cast(context);
	}

	@Override
	public <T> T getContainer(Class<T> type) {
		Object current = container;
		return type.isInstance(current) ? type.cast(current) : null;
	}

	public void setContainer(Object container) {
		this.container = container;
	}

	@Override
	public SequenceMachine getSequenceMachine() {
		return machine;
	}

	public void setSequenceMachine(SequenceMachine machine) {
		this.machine = machine;
	}
}
