/*
 * Wraps another SecurityManager and forwards every overridden check, query and Object method to
 * it. A concrete subclass overrides only the checks it wants to change and inherits pass-through
 * behaviour for the rest. The wrapped manager is fixed at construction and decides every outcome,
 * so each method here throws exactly when the wrapped one does.
 */
package com.pelmerio.domino.notifications;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * Abstract although every method is implemented; subclasses supply whatever should differ from the
 * wrapped manager.
 */
public abstract class SecurityManagerDelegate extends SecurityManager {
    
	/**
	 * Must be non-null. Every method below dereferences it without a check, so a null here fails
	 * with NullPointerException on the first call.
	 */
	private SecurityManager delegate;
	
	/**
	 * The implicit super() builds a SecurityManager, which asks any installed manager for the
	 * createSecurityManager permission, so construction itself can throw SecurityException.
	 */
	public SecurityManagerDelegate(SecurityManager delegate) {
		this.delegate = delegate;
	}
	
	public SecurityManager getDelegate() {
		return delegate;
	}

	/**
	 * hashCode, equals and toString all come from the wrapped manager, so they stay consistent
	 * with one another.
	 */
	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return delegate.equals(obj);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public boolean getInCheck() {
		return delegate.getInCheck();
	}

	/**
	 * The context returned here comes from the wrapped manager, so it matches the forwarded
	 * checkPermission, checkRead and checkConnect overloads that take a context.
	 */
	@Override
	public Object getSecurityContext() {
		return delegate.getSecurityContext();
	}

	@Override
	public void checkPermission(Permission perm) {
		delegate.checkPermission(perm);
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		delegate.checkPermission(perm, context);
	}

	@Override
	public void checkCreateClassLoader() {
		delegate.checkCreateClassLoader();
	}

	@Override
	public void checkAccess(Thread t) {
		delegate.checkAccess(t);
	}

	@Override
	public void checkAccess(ThreadGroup g) {
		delegate.checkAccess(g);
	}

	@Override
	public void checkExit(int status) {
		delegate.checkExit(status);
	}

	@Override
	public void checkExec(String cmd) {
		delegate.checkExec(cmd);
	}

	@Override
	public void checkLink(String lib) {
		delegate.checkLink(lib);
	}

	@Override
	public void checkRead(FileDescriptor fd) {
		delegate.checkRead(fd);
	}

	@Override
	public void checkRead(String file) {
		delegate.checkRead(file);
	}

	@Override
	public void checkRead(String file, Object context) {
		delegate.checkRead(file, context);
	}

	@Override
	public void checkWrite(FileDescriptor fd) {
		delegate.checkWrite(fd);
	}

	@Override
	public void checkWrite(String file) {
		delegate.checkWrite(file);
	}

	@Override
	public void checkDelete(String file) {
		delegate.checkDelete(file);
	}

	@Override
	public void checkConnect(String host, int port) {
		delegate.checkConnect(host, port);
	}

	@Override
	public void checkConnect(String host, int port, Object context) {
		delegate.checkConnect(host, port, context);
	}

	@Override
	public void checkListen(int port) {
		delegate.checkListen(port);
	}

	@Override
	public void checkAccept(String host, int port) {
		delegate.checkAccept(host, port);
	}

	@Override
	public void checkMulticast(InetAddress maddr) {
		delegate.checkMulticast(maddr);
	}

	@Override
	public void checkMulticast(InetAddress maddr, byte ttl) {
		delegate.checkMulticast(maddr, ttl);
	}

	@Override
	public void checkPropertiesAccess() {
		delegate.checkPropertiesAccess();
	}

	@Override
	public void checkPropertyAccess(String key) {
		delegate.checkPropertyAccess(key);
	}

	/**
	 * Unlike the void checks, this one answers with a boolean, which is passed straight back.
	 */
	@Override
	public boolean checkTopLevelWindow(Object window) {
		return delegate.checkTopLevelWindow(window);
	}

	@Override
	public void checkPrintJobAccess() {
		delegate.checkPrintJobAccess();
	}

	@Override
	public void checkSystemClipboardAccess() {
		delegate.checkSystemClipboardAccess();
	}

	@Override
	public void checkAwtEventQueueAccess() {
		delegate.checkAwtEventQueueAccess();
	}

	@Override
	public void checkPackageAccess(String pkg) {
		delegate.checkPackageAccess(pkg);
	}

	@Override
	public void checkPackageDefinition(String pkg) {
		delegate.checkPackageDefinition(pkg);
	}

	@Override
	public void checkSetFactory() {
		delegate.checkSetFactory();
	}

	@Override
	public void checkMemberAccess(Class<?> clazz, int which) {
		delegate.checkMemberAccess(clazz, which);
	}

	@Override
	public void checkSecurityAccess(String target) {
		delegate.checkSecurityAccess(target);
	}

	/**
	 * New threads created without an explicit group go into whatever group the wrapped manager
	 * returns here.
	 */
	@Override
	public ThreadGroup getThreadGroup() {
		return delegate.getThreadGroup();
	}

    
}
