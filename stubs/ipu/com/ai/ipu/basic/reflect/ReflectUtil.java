package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;

/**
 * 替身（stand-in）：代替 ipu-basic 中的反射工具类，只含本项目调用的成员。
 */
public class ReflectUtil {

    /**
     * 调用对象上参数能接收 args 的同名公有方法，返回其结果
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        return findMethod(target.getClass(), methodName, args).invoke(target, args);
    }

    /**
     * 调用类名所指类上参数能接收 args 的同名公有静态方法，返回其结果
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
        return findMethod(Class.forName(className), methodName, args).invoke(null, args);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
