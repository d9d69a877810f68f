package com.ai.ipu.basic.doc;

/**
 * 替身（stand-in）：代替 ipu-basic 中的同名注解，只是一个不生成 Javadoc 的标记，本身不做任何事。
 */
public @interface NonJavaDoc {
}
