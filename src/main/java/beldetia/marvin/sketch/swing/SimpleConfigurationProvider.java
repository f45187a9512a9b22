/*
 * Supplies module configuration by deserializing a GUI registry and an action set from resources
 * looked up relative to an owner class, or through a general stream lookup if that finds nothing.
 * Both public methods go through read, which may try a ".ser" variant of the name first, and then
 * readImpl. readImpl opens the stream, chooses between externalizable reading and standard
 * deserialization from the stream's version, and turns each checked failure into a
 * ConfigurationException.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.builder.SimpleModuleConfiguration;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.Environment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;

/**
 * Loads serialized GUIRegistry and ActionSet resources.
 *
 */
public class SimpleConfigurationProvider extends ConfigurationProvider {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleConfiguration getConfiguration(Class<?> owner, String registry, String actset) throws ConfigurationException {
		return new SimpleModuleConfiguration(
				(GUIRegistry)read(owner, DefaultGUIRegistry.class, registry),
				read(owner, ActionSet.class, actset));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GUIRegistry getRegistry(Class<?> owner, String resource) throws ConfigurationException {
		return (GUIRegistry)read(owner, DefaultGUIRegistry.class, resource);
	}

	/**
	 * For a name not ending in ".ser", such as "sketch", it first tries "sketch.ser"; any
	 * ConfigurationException from that attempt is discarded and "sketch" is read instead, so only
	 * the second attempt's failure reaches the caller.
	 */
	private static <E> E read(Class<?> owner, Class<E> type, String resource) throws ConfigurationException {
		if (type != GUIRegistry.class && !resource.endsWith(".ser")) {
			try {
				return readImpl(owner, type, resource + ".ser");
			} catch (ConfigurationException e) {
			}
		}
		return readImpl(owner, type, resource);
	}

	private static <E> E readImpl(Class<?> owner, Class<E> type, String resource) throws ConfigurationException {
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			is = getStream(owner, resource);
			if (is == null) {
				throw new ConfigurationException("Missing resource: " + resource);
			}
			Utils.VersionedInputStream vis = new Utils.VersionedInputStream(is);
			ois = new ObjectInputStream(vis);
			Object object = null;
			// A version other than -1 selects the externalizable format: a new instance of type is
			// built with its no-argument constructor and fills itself through readExternal, and a
			// type that is not Externalizable ends in ClassCastException, reported as an invalid
			// resource.
			if (vis.getVersion() != -1) {
				object = type.newInstance();
				((Externalizable)object).readExternal(ois);
			} else {
    			object = ois.readObject();
			}
			// The cast checks the result against the requested type, and a mismatch is reported
			// below as an invalid resource rather than escaping as a runtime exception.
			return type.cast(object);
		} catch (InstantiationException e) {
			throw new ConfigurationException(e);
		} catch (IllegalAccessException e) {
			throw new ConfigurationException(e);
		} catch (MalformedURLException e) {
			throw new ConfigurationException(e);
		} catch (IOException e) {
			throw new ConfigurationException(e);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Invalid resource", e);
		} catch (ClassCastException e) {
			throw new ConfigurationException("Invalid resource", e);
		} finally {
			Utils.close(ois);
			// is is closed separately so the underlying stream is also released when the
			// ObjectInputStream was never built.
			Utils.close(is);
		}
	}
	
	/**
	 * Null from both lookups makes readImpl report the resource as missing.
	 */
	private static InputStream getStream(Class<?> owner, String resource) {
		InputStream is = Environment.getResourceAsStream(owner, resource);
		if (is == null) {
			is = Utils.getInputStream(resource);
		}
		return is;
	}

}
