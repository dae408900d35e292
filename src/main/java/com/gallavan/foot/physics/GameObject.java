package com.gallavan.foot.physics;

import com.gallavan.xml.XMLElement;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for serializable game objects.
 */
public class GameObject {

    /**
     * Stays -1 until setType is called or readAttributes finds a numeric type attribute.
     */
    protected int type = -1;

    private HashMap<String, String> attributes = new HashMap<String, String>();
    private HashMap<String, Double> attributesDouble = new HashMap<String, Double>();
    private HashMap<String, Integer> attributesInteger = new HashMap<String, Integer>();

    /**
     * Merges into the copy's maps, so keys the copy has that this object lacks survive.
     */
    public void copyTo(GameObject copy) {
        copy.type = type;
        copy.attributes.putAll(attributes);
        copy.attributesDouble.putAll(attributesDouble);
        copy.attributesInteger.putAll(attributesInteger);
    }

    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }

    public String getAttributeString(String key) {
        return attributes.get(key);
    }


    /**
     * Missing keys and values that did not parse as a number both give 0, as for integers.
     */
    public double getAttributeDouble(String key) {
        if (attributesDouble.containsKey(key))
            return attributesDouble.get(key);
        else
            return 0;
    }


    /**
     * Missing keys and values that did not parse as an int both give 0.
     */
    public int getAttributeInteger(String key) {
        if (attributesInteger.containsKey(key))
            return attributesInteger.get(key);
        else
            return 0;
    }


    public void writeAttributes(XMLElement xml) {
        // The type comes first, so a type set by setType replaces a stored one. Otherwise only the
        // string map is written. The number maps are rebuilt from it on reading.
        if (type != -1)
            xml.setAttribute("type", type + "");
        Iterator iter = attributes.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // Keys the subclass already set take precedence, e.g. Ball's x and y.
            if (xml.getAttribute(key) != null)
                continue;  // do not overwrite existing attributes
            xml.setAttribute(key, attributes.get(key) +"");
        }
    }


    public void readAttributes(XMLElement xml) {
        String typeString = xml.getAttribute("type");
        if (typeString != null) {
            try {
                // A malformed type leaves the previous type unchanged.
                type = Integer.parseInt(typeString);
            }
            catch (NumberFormatException nfe) {
                // just ignore - something is wrong with the file
            }
        }
        // Earlier entries are not cleared; new values are merged over them.
        Enumeration enu = xml.getAttributeNames();
        while (enu.hasMoreElements()) {
            // Every attribute is kept as a string, and also as a Double and an Integer where it
            // parses. Example: "3" goes into all three maps, "3.5" into the string and double
            // maps, and "red" only into the string map.
            String key = (String)enu.nextElement();
            String value = xml.getAttribute(key);
            attributes.put(key, value);
            try {
                attributesDouble.put(key, new Double(value));
            }
            catch (NumberFormatException nfe) {
                // do nothing
            }
            try {
                attributesInteger.put(key, new Integer(value));
            }
            catch (NumberFormatException nfe) {
                // do nothing
            }
        }
    }
}
