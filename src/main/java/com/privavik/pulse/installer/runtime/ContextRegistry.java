/*
 * Holds the per-run contexts, plus the container and sequence machine handed to processors. A
 * factory is registered per interface: as a supplier, by class name, or by scanning an
 * implementation's interfaces. getContext builds each context lazily, initialises it with a fresh
 * data store and caches both. save and restore pass the stores' serializable values through a
 * file. That lets an elevated copy of the installer continue with the parent's state and learn
 * which contexts lost values.
 */
package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.module.SequenceMachine;
import com.privavik.pulse.installer.runtime.context.InstallerContextData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The contexts of a run: one instance per context interface, made on first use from the
 * registered implementation, each with its own data store.
 */
public class ContextRegistry implements IScopedContextProvider {

	/**
	 * Maps each interface to its factory; a later registration for the same interface replaces the
	 * earlier one.
	 */
	private final Map<Class<?>, Supplier<?>> factories = new ConcurrentHashMap<Class<?>, Supplier<?>>();
	/**
	 * Maps each interface to its single created instance.
	 */
	private final Map<Class<?>, Object> contexts = new ConcurrentHashMap<Class<?>, Object>();
	/**
	 * Maps each interface to the data store its instance was initialised with; save only sees
	 * contexts that have already been created.
	 */
	private final Map<Class<?>, InstallerContextData> stores = new ConcurrentHashMap<Class<?>, InstallerContextData>();
	/**
	 * Both are set after construction; volatile makes the latest value visible to other threads.
	 */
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
				// Class.forName resolves with this class's loader; setAccessible allows a
				// non-public no-argument constructor.
				Constructor<?> constructor = Class.forName(implementation).getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				// LinkageError is caught too, so a missing dependency of the implementation shows
				// up as an IllegalStateException on first use.
				throw new IllegalStateException("Cannot create the context " + implementation, e);
			}
		});
	}

	/**
	 * Registers an implementation for each context interface it implements.
	 */
	public void register(Class<? extends ITypedContext> implementation) {
		// Only interfaces the class declares directly are registered; ones inherited from a
		// superclass or a superinterface are not.
		for (Class<?> type : implementation.getInterfaces()) {
			// ITypedContext itself is skipped. Each other context interface gets its own factory
			// and therefore its own instance.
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
			// Creation and init run without a lock, so two threads asking at once can each build
			// one. putIfAbsent keeps the first stored; the other is dropped along with its data
			// store.
			context = factory.get();
			InstallerContextData data = new InstallerContextData();
			if (context instanceof ITypedContext) {
				// init receives this registry, so a context can fetch other contexts while it is
				// being created.
				try {
					((ITypedContext) context).init(this, data);
				} catch (TypedContextInitException e) {
					// The checked init failure is rethrown unchecked, because getContext declares
					// no exceptions.
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			Object previous = contexts.putIfAbsent(type, context);
			if (previous == null) {
				stores.put(type, data);
			}
			context = previous == null ? context : previous;
		}
		// Throws ClassCastException if a factory produced an object that is not of the requested
		// type.
		return type.cast(context);
	}

	/**
	 * Writes the serializable values of the contexts' data stores for an elevated copy of the
	 * installer, with the names of the contexts that hold values which cannot be written (such as a
	 * database connection).
	 */
	public void save(File file) throws IOException {
		HashMap<String, HashMap<String, Object>> values = new HashMap<String, HashMap<String, Object>>();
		ArrayList<String> unwritten = new ArrayList<String>();
		// Every created context is written, even one with no values, so restore recreates it.
		for (Map.Entry<Class<?>, InstallerContextData> store : stores.entrySet()) {
			HashMap<String, Object> written = new HashMap<String, Object>();
			for (Map.Entry<String, Object> value : store.getValue().getValues().entrySet()) {
				// A value that cannot be serialized is left out, and its context's name is
				// recorded once.
				if (isWritable(value.getValue())) {
					written.put(value.getKey(), value.getValue());
				} else if (!unwritten.contains(store.getKey().getName())) {
					unwritten.add(store.getKey().getName());
				}
			}
			values.put(store.getKey().getName(), written);
		}
		// Two objects in a fixed order, the values map and then the list of names; restore reads
		// them in the same order.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(values);
			out.writeObject(unwritten);
		}
	}

	private static boolean isWritable(Object value) {
		// A trial serialization into a discarding stream. NotSerializableException is an
		// IOException, so it marks the value unwritable; a null value passes.
		try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
			out.writeObject(value);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fills the contexts with the values a parent installer saved; returns the contexts whose
	 * values it could not write, for the run to reopen.
	 */
	@SuppressWarnings("unchecked")
	public Set<Class<?>> restore(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Map<String, Map<String, Object>> values = (Map<String, Map<String, Object>>) in.readObject();
			for (Map.Entry<String, Map<String, Object>> store : values.entrySet()) {
				// Each saved name must load as a class here, or ClassNotFoundException aborts the
				// restore.
				Class<?> type = Class.forName(store.getKey());
				// Getting the context first creates it with its store if needed; the saved values
				// are then set after its init has run.
				getContext(type);
				for (Map.Entry<String, Object> value : store.getValue().entrySet()) {
					stores.get(type).setData(value.getKey(), value.getValue());
				}
			}
			Set<Class<?>> reopen = new LinkedHashSet<Class<?>>();
			// The contexts in the second object are returned in their saved order.
			for (String name : (List<String>) in.readObject()) {
				reopen.add(Class.forName(name));
			}
			return reopen;
		}
	}

	@Override
	public <T> T getContainer(Class<T> type) {
		Object current = container;
		// Returns null rather than failing when no container is set or it is of another type, as
		// in an unattended run.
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
