package com.ai.ipu.common.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 替身（stand-in）：代替 ipu-common 中的 XML 工具类，只含本项目调用的成员，解析交给 dom4j。
 */
public class Dom4jHelper {

    private Document document;

    public Dom4jHelper(String xml, String encoding) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setEncoding(encoding);
        document = reader.read(new ByteArrayInputStream(xml.getBytes(encoding)));
    }

    /**
     * 根节点转成 Map：属性为 名称-值，子节点为 名称-文本（有属性或子节点时为同样构造的 Map），重名的子节点为 List
     */
    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Attribute attribute : element.attributes()) {
            map.put(attribute.getName(), attribute.getValue());
        }
        for (Element child : element.elements()) {
            Object value = child.attributeCount() > 0 || !child.elements().isEmpty() ? toMap(child) : child.getText();
            Object old = map.get(child.getName());
            if (old == null) {
                map.put(child.getName(), value);
            } else if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(old);
                list.add(value);
                map.put(child.getName(), list);
            }
        }
        return map;
    }
}
