package com.calvitro.robotframework.lib.comwebservicesgroovy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX integrator for accessing jmx beans.
 */
@NotThreadSafe
public class JmxIntegrator
{
	/**
	 * Static, so every instance shares one connection. All reads and writes happen under the class
	 * lock.
	 */
	private static JMXConnector connector;

	/**
	 * Connects to a jmx service.
	 * @param host
	 * 		Host where the jmx service runs
	 * @param port
	 * 		Port to which the jmx service is bound
	 * @throws IllegalStateException if this method is called twice without closing the connection before
	 * @throws IllegalArgumentException if the given host or port leads to a malformed jmx url
	 */
	public void connect(final String host, final int port) throws IllegalStateException, IllegalArgumentException
	{
		// Locks the class rather than the instance because the connector is static and shared
		// across instances.
		synchronized (JmxIntegrator.class)
		{
			try
			{
				System.out.println("Connecting to JMS service: " + host + "," + port);
				// A second connect is refused while a connection exists, so the open connector is
				// never overwritten.
				if (connector != null)
				{
					throw new IllegalStateException(
							"A jmx connection is already established with connection id " + connector.getConnectionId());
				}
				final String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
				final JMXServiceURL jmxUrl = new JMXServiceURL(url);
				// Assigned only if connecting succeeds. On IOException the field stays null and
				// connect may be retried.
				connector = JMXConnectorFactory.connect(jmxUrl);
				System.out.println("Connected to JMS service: " + url);
			}
			catch (final MalformedURLException e)
			{
				throw new IllegalArgumentException(e);
			}
			catch (final IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Disconnects from a jmx service and frees all resources.
	 * @throws IllegalStateException if closing the connection fails
	 */
	public void disconnect() throws IllegalStateException
	{
		synchronized (JmxIntegrator.class)
		{
			System.out.println("Disconnecting jmx service");
			// Disconnecting without a connection does nothing.
			if (connector != null)
			{
				try
				{
					connector.close();
					// Cleared only after close succeeds. If close throws, the connector stays set
					// and connect keeps refusing.
					connector = null;
					System.out.println("jmx service disconnected");
				}
				catch (final IOException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * Checks whether a jmx bean is registered at some server side application. mBean is a wildcard pattern, which may
	 * but
	 * has to match only on one bean. If e.g. the pattern matches on the two registered beans a:name=vendor,x=y and b:name=
	 * vendor,c=x this method throws an IllegalArgumentException
	 * @param mBean the bean pattern to check
	 * @return true if an mBean or one mbean matching the pattern has been assured to exist at some server side application,
	 * false
	 * otherwise
	 * @throws IllegalArgumentException If the given argument is not a valid mBean name pattern. or If there exists more
	 * than one matching mBean
	 */
	public boolean isMBeanRegistered(final String mBean) throws IllegalArgumentException
	{
		synchronized (JmxIntegrator.class)
		{
			// Called outside the try, so a missing connection throws instead of being reported as
			// false.
			assureConnection();
			try
			{
				System.out.println("Asking jmx service for bean registration with pattern: " + mBean);
				final Set<ObjectName> matches = query(mBean);
				if (matches.isEmpty())
				{
					System.out.println("No mBean found for mBean pattern " + mBean);
					return false;
				}
				final ObjectName name = find(mBean, matches);
				final boolean result = connector.getMBeanServerConnection().isRegistered(name);
				System.out.println("MBean " + name + " is " + (result ? "" : "not ") + " registered");
				return result;
			}
			catch (IOException | IllegalStateException e)
			{
				// I/O and state failures are reported as false. An IllegalArgumentException from
				// query or find (bad pattern, several matches) still propagates.
				System.out.println(e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Gets the value of an attribute at a server jmx bean
	 * @param mBean
	 * 		A pattern that matches on at least and at most one jmx bean in the jmx application. If more than one is
	 * 		matched, this method throws an IllegalArgumentException
	 * @param attribute
	 * 		Name of the attribute at a server beans whose value has to be returned
	 * @return
	 * 		the value of the attribute at the given beans pattern expression
	 * @throws IllegalArgumentException If the given argument is not a valid mBean name pattern, If there exists more
	 * than one matching mBean or if no attribute with the given name exists at the matched bean.
	 * @throws IllegalStateException if no connection to a jmx application is established
	 */
	public Object getMBeanAttribute(final String mBean, final String attribute)
			throws IllegalStateException, IllegalArgumentException
	{
		synchronized (JmxIntegrator.class)
		{
			assureConnection();
			System.out.println("Getting attribute value for mBean pattern " + mBean + " and attribute " + attribute);
			try
			{
				final ObjectName name = find(mBean);
				// find has already reduced the pattern to one concrete name, so no wildcard
				// reaches getAttribute.
				final Object result =  connector.getMBeanServerConnection().getAttribute(name, attribute);
				System.out.println("Attribute value for mBean " + name + " and attribute " + attribute + " is " + result);
				return result;
			}
			catch (final IOException e)
			{
				// Transport failures map to IllegalStateException, and JMX errors such as an
				// unknown attribute map to IllegalArgumentException.
				throw new IllegalStateException(e);
			}
			catch (final JMException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
	}


	/**
	 * Invokes an operation at a server side jmx bean and returns the result
	 * @param mBean
	 * 		A pattern that matches on at least and at most one jmx bean in the jmx application. If more than one is
	 * 		matched, this method throws an IllegalArgumentException
	 * @param operation
	 * 		The name of an operation at the matched server side bean
	 * @return the return object of the invoked operation at the matched server bean
	 * @throws IllegalStateException if this method is called before calling connect
	 * @throws IllegalArgumentException if bean patter matches not exactly one registered bean or if no operation with the
	 * given name is registered
	 */
	public Object invokeMBeanOperation(final String mBean, final String operation) throws IllegalStateException,
			IllegalArgumentException
	{
		// An empty array rather than null, so the parameter count resolves to zero when the
		// signature is matched.
		return invokeMBeanOperation(mBean, operation, new Object[0]);
	}
	
	/**
	 * Invokes an operation at a server side jmx bean and returns the result
	 * @param mBean
	 * 		A pattern that matches on at least and at most one jmx bean in the jmx application. If more than one is
	 * 		matched, this method throws an IllegalArgumentException
	 * @param operation
	 * 		The name of an operation at the matched server side bean
	 * @param param
	 * 		A parameter that must fit to the bean's operation
	 * @return the return object of the invoked operation at the matched server bean
	 * @throws IllegalStateException if this method is called before calling connect
	 * @throws IllegalArgumentException if bean patter matches not exactly one registered bean or if no fitting operation
	 * with the given name is registered
	 */
	public Object invokeMBeanOperation(final String mBean, final String operation, final Object param) throws IllegalStateException,
			IllegalArgumentException
	{
		// A null param still becomes a one-element array and matches single-parameter operations.
		return invokeMBeanOperation(mBean, operation, new Object[]{param});
	}


	/**
	 * Invokes an operation at a server side jmx bean and returns the result
	 * @param mBean
	 * 		A pattern that matches on at least and at most one jmx bean in the jmx application. If more than one is
	 * 		matched, this method throws an IllegalArgumentException
	 * @param operation
	 * 		The name of an operation at the matched server side bean
	 * @param param1
	 * 		The first parameter that must fit to the bean's operation
	 * @param param2
	 * 		The second parameter that must fit to the bean's operation
	 * @return the return object of the invoked operation at the matched server bean
	 * @throws IllegalStateException if this method is called before calling connect
	 * @throws IllegalArgumentException if bean patter matches not exactly one registered bean or if no fitting operation
	 * with the given name is registered
	 */
	public Object invokeMBeanOperation(final String mBean, final String operation, final Object param1, final Object param2)
			throws IllegalStateException,
			IllegalArgumentException
	{
		return invokeMBeanOperation(mBean, operation, new Object[]{param1, param2});
	}

	/**
	 * Every public overload funnels into this method, so locking and the connection check happen
	 * in one place.
	 */
	private Object invokeMBeanOperation(final String mBean, final String operation, final Object[] params) throws IllegalStateException,
			IllegalArgumentException
	{
		synchronized (JmxIntegrator.class)
		{
			assureConnection();
			try
			{
				System.out.println(
						"Invoking operation " + operation + " on mBean with pattern " + mBean + " using params " + Arrays
								.toString(params));
				final ObjectName name = find(mBean);
				// invoke needs the parameter type names, so they are read from the bean's own
				// operation metadata.
				final String[] signature = resolveOperationSignature(name, operation, params);
				final Object result = connector.getMBeanServerConnection().invoke(name, operation, params, signature);
				System.out.println("Invocation of mBean " + name + " resulted in " + result);
				return result;
			}
			catch (final IOException e)
			{
				throw new IllegalStateException(e);
			}
			catch (final JMException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
	}

	private String[] resolveOperationSignature(final ObjectName bean, final String operation, final Object[] params)
			throws IOException,
			JMException, IllegalArgumentException
	{
		for (final MBeanOperationInfo operationInfo : connector.getMBeanServerConnection().getMBeanInfo(bean).getOperations())
		{
			// Matches on name and parameter count only. With overloads of equal arity, the first
			// one returned by getOperations wins, whatever the argument types.
			if (operationInfo.getName().equals(operation) && (params.length == operationInfo.getSignature().length))
			{
				final String[] result = new String[operationInfo.getSignature().length];
				int index = 0;
				for (final MBeanParameterInfo paramInfo : operationInfo.getSignature())
				{
					// Type names are copied in declaration order, which must line up with the
					// order of params.
					result[index] = paramInfo.getType();
					index++;
				}
				System.out.println("Found fitting operation " + operationInfo.getName() + " at mBean " + bean
						+ " with parameters " + Arrays.toString(result));
				return result;
			}
		}
		// Reached when no operation has both the requested name and the given number of
		// parameters.
		throw new IllegalArgumentException("No operation at bean " + bean + " found with name " + operation + " and " + params.length + " parameters");
	}

	private ObjectName find(final String mBean) throws IllegalArgumentException, IllegalStateException
	{
		return find(mBean, query(mBean));
	}

	private Set<ObjectName> query(final String mBean) throws IllegalArgumentException, IllegalStateException
	{
		try
		{
			// A null query filter keeps every name that matches the pattern. An invalid pattern
			// raises MalformedObjectNameException.
			return connector.getMBeanServerConnection().queryNames(ObjectName.getInstance(mBean), null);
		}
		catch (final MalformedObjectNameException e)
		{
			throw new IllegalArgumentException(e);
		}
		catch (final IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private ObjectName find(final String mBean, final Set<ObjectName> matches) throws IllegalArgumentException
	{
		if (matches.isEmpty())
		{
			throw new IllegalArgumentException("No mBean found for mBean pattern " + mBean);
		}
		// Exactly one match is required, so a pattern matching several beans is rejected
		// rather than resolved arbitrarily.
		if (matches.size() > 1)
		{
			throw new IllegalArgumentException(
					"More than one bean matching mBean pattern " + mBean + ", Matching mBeans are: " + matches);
		}
		final ObjectName result = matches.iterator().next();
		System.out.println("Found one mBean " + result + " for mBean pattern");
		return result;
	}
	
	/**
	 * Must be called while holding the class lock, before any use of connector.
	 */
	private void assureConnection() throws IllegalStateException
	{
		if (connector == null)
		{
			throw new IllegalStateException("No connection established, please call connect before");
		}
	}
}
