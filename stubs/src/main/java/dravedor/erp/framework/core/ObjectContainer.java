// Stand-in for the ERP framework's object container.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Stand-in for the ERP framework's object container: one instance per type. A class is constructed; an interface
 * gets the implementation registered under META-INF/services, seen through this container's class loader.
 */
public class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new HashMap<>();

	public static synchronized <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			instance = create(type);
			instances.put(type, instance);
		}
		return type.cast(instance);
	}

	private static Object create(Class<?> type) {
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			Iterator<?> services = ServiceLoader.load(type, ObjectContainer.class.getClassLoader()).iterator();
			if (!services.hasNext()) {
				throw new ERPException("未注册的实现：" + type.getName());
			}
			return services.next();
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException("创建对象错误：" + type.getName(), e);
		}
	}
}
