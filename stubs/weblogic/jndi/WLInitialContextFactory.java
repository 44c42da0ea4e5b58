/*
 * Stand-in for WebLogic's JNDI context factory (WebLogic is a host program, not rebuilt). Its
 * context serves, from an embedded non-persistent ActiveMQ broker that lives as long as the JVM,
 * a QueueConnectionFactory for a name ending in "_CF" and the queue of that name for any other.
 * Sessions and producers are ActiveMQ's own, seen as WLQueueSession and WLMessageProducer;
 * setRedeliveryLimit and setTimeToDeliver are accepted and not applied, as ActiveMQ has no such
 * producer options. The provider URL is not used: the broker is in this JVM.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

import weblogic.jms.extensions.WLMessageProducer;
import weblogic.jms.extensions.WLQueueSession;

public class WLInitialContextFactory implements InitialContextFactory {
	private static QueueConnectionFactory factory;

	private static synchronized QueueConnectionFactory getFactory() throws NamingException {
		if (factory == null) {
			try {
				BrokerService broker = new BrokerService();
				broker.setBrokerName("weblogic");
				broker.setPersistent(false);
				broker.setUseJmx(false);
				broker.start();
			} catch (Exception e) {
				NamingException ne = new NamingException("broker not started");
				ne.setRootCause(e);
				throw ne;
			}
			ActiveMQConnectionFactory activeMQ = new ActiveMQConnectionFactory("vm://weblogic?create=false");
			// WebLogic delivers any Serializable body: no list of trusted packages
			activeMQ.setTrustAllPackages(true);
			factory = (QueueConnectionFactory) wrap(activeMQ, QueueConnectionFactory.class);
		}
		return factory;
	}

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		final QueueConnectionFactory qcf = getFactory();
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("close")) {
							return null;
						}
						if (!method.getName().equals("lookup") || !(args[0] instanceof String)) {
							throw new OperationNotSupportedException(method.getName());
						}
						String name = (String) args[0];
						return name.endsWith("_CF") ? qcf : new ActiveMQQueue(name);
					}
				});
	}

	/** Delegates to ActiveMQ, showing connections, sessions and producers under WebLogic's types. */
	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(WLInitialContextFactory.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("setRedeliveryLimit") || name.equals("setTimeToDeliver")) {
							return null;
						}
						Object result;
						try {
							result = method.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
						if (name.equals("createQueueConnection")) {
							return wrap(result, QueueConnection.class);
						} else if (name.equals("createQueueSession")) {
							return wrap(result, WLQueueSession.class);
						} else if (name.equals("createProducer")) {
							return wrap(result, WLMessageProducer.class);
						}
						return result;
					}
				});
	}
}
