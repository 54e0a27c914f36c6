/*
 * Provides a map-backed IScopedContextProvider for processor tests. It always registers an
 * ErrorContext that records statuses and the simple description. The with method adds further
 * contexts as dynamic proxies that answer every call through a function of the call's first
 * argument. getContext finds only exactly registered types, and containers and the sequence
 * machine are always null.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceMachine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TestContextProvider implements IScopedContextProvider {

	/**
	 * Public so that tests can read what processors reported; this is the same instance getContext
	 * returns for IUnexpectedErrorContext.
	 */
	public final ErrorContext errors = new ErrorContext();
	private final Map<Class<?>, Object> contexts = new HashMap<Class<?>, Object>();

	public TestContextProvider() {
		contexts.put(IUnexpectedErrorContext.class, errors);
	}

	/** Registers a context whose methods all answer through the given function of their first argument. */
	public <T> TestContextProvider with(Class<T> type, Function<Object, Object> answer) {
		// Calls without arguments return null. Registering the same type again replaces the
		// earlier proxy, because the map keeps one value per class.
		contexts.put(type, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> args == null ? null : answer.apply(args[0])));
		return this;
	}

	@Override
	public <T> T getContext(Class<T> type) {
		// Looks up the exact class only, so asking for a super- or subinterface of a registered
		// type yields null; casting null passes.
		return type.cast(contexts.get(type));
	}

	@Override
	public <T> T getContainer(Class<T> type) {
		return null;
	}

	@Override
	public SequenceMachine getSequenceMachine() {
		return null;
	}

	/**
	 * Keeps statuses in insertion order and only the last description set; init and validate do
	 * nothing.
	 */
	public static class ErrorContext implements IUnexpectedErrorContext {
		public final List<IStatus> statuses = new ArrayList<IStatus>();
		private String description;

		@Override
		public void init(IScopedContextProvider scopedProvider, IInstallerContextData data) {
		}

		@Override
		public IStatus validate() {
			return Status.OK_STATUS;
		}

		@Override
		public String getSimpleErrorDescription() {
			return description;
		}

		@Override
		public void setSimpleErrorDescription(String description) {
			this.description = description;
		}

		@Override
		public void addError(IStatus status) {
			statuses.add(status);
		}
	}
}
