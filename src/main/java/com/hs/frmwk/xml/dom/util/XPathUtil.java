/*
 * Walks a '/'-separated path down from one element a level at a time. It keeps the set of elements
 * reached so far and, at each step, replaces that set with the matching children of all of them.
 * selectSingleElement reuses selectElements and takes the first result.
 */
package com.hs.frmwk.xml.dom.util;

import com.hs.frmwk.xml.dom.Element;

import java.util.ArrayList;

/**
 * Selects elements by a path of child names separated by '/', relative to a given element: for
 * example "input/part" gives every "part" child of every "input" child. Each step matches child
 * elements by name the way Element.getChild does, so "portType" also finds "wsdl:portType".
 * Wildcards, predicates and absolute paths are not supported.
 */
public class XPathUtil {

    private XPathUtil() {
    }

    /**
     * Returns every element reached by path from element, in document order. The array is empty
     * when nothing matches; a null element (such as a missing "output" child) gives null.
     */
    public static Element[] selectElements(Element element, String path) {
        if (null == element) {
            return null;
        }

        // The starting set is the given element itself, so the first step matches its children and
        // never the element.
        ArrayList current = new ArrayList();
        current.add(element);

        String[] steps = path.split("/");

        // For "input/part" on an operation, step 0 collects its "input" children and step 1 their
        // "part" children; once the set is empty, later steps find nothing and the result stays
        // empty.
        for (int s = 0; s < steps.length; s++) {
            ArrayList next = new ArrayList();

            for (int i = 0; i < current.size(); i++) {
                Element e = (Element) current.get(i);
                int childCount = e.getChildCount();

                for (int j = 0; j < childCount; j++) {
                    Element child = e.childAt(j);
                    String childName = child.getName();

                    // The colon is part of the suffix, so step "portType" matches "wsdl:portType"
                    // but not "xportType".
                    if (childName.equals(steps[s]) || childName.endsWith(":" + steps[s])) {
                        next.add(child);
                    }
                }
            }

            current = next;
        }

        return (Element[]) current.toArray(new Element[current.size()]);
    }

    /**
     * Returns the first element reached by path from element, or null when there is none.
     */
    public static Element selectSingleElement(Element element, String path) {
        Element[] elements = selectElements(element, path);

        // Both a null result (null element) and an empty array give null.
        return (null != elements && 0 != elements.length) ? elements[0] : null;
    }
}
