/*
 * Builds an HTML-like element as a string from either text content or a list of child elements,
 * plus an optional id, a set of CSS classes and free attributes. toString renders children
 * recursively and wraps the result in an opening tag that carries the id, class and other
 * attributes, and toBytes encodes that text as UTF-8.
 */
package com.altedor.tools;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Element {
    private String tagName, id, content;
    private List<Element> childs;
    private Set<String> cssClasses = new HashSet<>();
    private Map<String, String> attributes = new ConcurrentHashMap<>();

    public Element(String tagName, String content) {
        this.content = content;
        this.tagName = tagName;
    }

    public Element(String tagName, List<Element> childs) {
        this.childs = childs;
        this.tagName = tagName;
    }

    public byte[] toBytes() {
        try {
            return toString().getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Names are trimmed and a blank one is rejected; the set drops duplicates, so a class added
     * twice renders once.
     */
    public void addCssClass(String clas) {
        String cls = clas.trim();
        if(cls.isEmpty())
            throw new IllegalArgumentException();
        cssClasses.add(cls);
    }

    public void removeCssClass(String clas) {
        String cls = clas.trim();
        if(cls.isEmpty())
            throw new IllegalArgumentException();
        cssClasses.remove(cls);
    }

    public void addAttribute(String at, String value) {
        String s = at.trim();
        if(s.isEmpty())
            throw new IllegalArgumentException();
        // A null value clears the attribute, so this one call both sets and removes.
        if(value == null) {
            removeAtrribute(s);
            return;
        }
        attributes.put(s, value);
    }

    public void removeAtrribute(String at) {
        String s = at.trim();
        if(s.isEmpty())
            throw new IllegalArgumentException();
        attributes.remove(s);
    }

    @Override
    public String toString() {
        // Non-null content takes precedence, and any children are then ignored.
        if(content != null)
            return wrap(content);
        String s = "";
        for (Element e : childs) {
            s += e.toString();
        }
        return wrap(s);
    }

    /**
     * null clears the id; any other value is trimmed and must not be blank.
     */
    public void setId(String id) {
        if(id == null) {
            this.id = id;
            return;
        }

        String s = id.trim();
        if(s.isEmpty())
            throw new IllegalArgumentException();
        this.id = s;
    }

    private String wrap(String insiders) {
        String idOfElement = idIfAvailable(),
                cssClasses = cssClassesIfAvailable(),
                more = moreAttributes();
        // Example: tag p with content hi, id x and class a renders as <p id="x" class="a" >hi</p>.
        // Classes come from a HashSet and attributes from a ConcurrentHashMap, so their order in
        // the output is not fixed.
        return "<" + tagName + idOfElement + cssClasses + more + " >" + insiders + "</" + tagName + ">";
    }

    private String cssClassesIfAvailable() {
        String result = ""; String classes = "";
        int s = cssClasses.size();
        if(s > 0) {
            for (String clas: cssClasses) {
                classes += clas + " ";
            }
            classes = classes.trim();
            result = " class=\"" + classes + "\"";
        }
        return result;
    }

    private String idIfAvailable() {
        return id != null ? " id=\"" + id + "\"" : "";
    }

    private String moreAttributes() {
        String result = "";
        int s = attributes.size();
        if(s > 0)
            for(Map.Entry<String,String> each:attributes.entrySet()) {
                result += " " + each.getKey() + "=\"" + each.getValue() + "\"";
            }
        return result;
    }
}
