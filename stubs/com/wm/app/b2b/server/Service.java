// Stand-in for the host's Service: invokes a Java service "folder:service", found as the public
// static method of that name taking the pipeline, in the class named by the folder, else in the
// class of that name plus "Impl" (where a Java package of the folder's name exists).
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Service {
    public static IData doInvoke(NSName name, IData pipeline) throws ServiceException {
        return doInvoke(name.getInterfaceName(), name.getNodeName(), pipeline);
    }

    public static IData doInvoke(String folder, String service, IData pipeline) throws ServiceException {
        Method method = null;
        for (String className : new String[]{folder, folder + "Impl"}) {
            try {
                method = Class.forName(className).getMethod(service, IData.class);
                break;
            } catch (ClassNotFoundException e) {
                // try the next rule
            } catch (NoSuchMethodException e) {
                // try the next rule
            }
        }
        if (method == null || !Modifier.isStatic(method.getModifiers())) {
            throw new ServiceException("Service " + folder + ":" + service + " not found");
        }
        try {
            method.invoke(null, pipeline);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof ServiceException ? (ServiceException) cause : new ServiceException(cause);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e);
        }
        return pipeline;
    }
}
