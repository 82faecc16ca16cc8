/*
 * Keeps a ConsumeContext's values in a plain HashMap.
 */
package com.hs.frmwk.adapters.appinteg;

import java.util.HashMap;
import java.util.Map;

/**
 * ConsumeContext kept in a map. Setting a name again replaces its value.
 */
public class DefaultConsumeContext
    implements ConsumeContext
{
    /**
     * HashMap accepts null names and null values, so get returns null both for an unset name and
     * for one set to null.
     */
    private Map values = new HashMap();

    public void set(String name, Object value)
    {
        this.values.put(name, value);
    }

    public Object get(String name)
    {
        return this.values.get(name);
    }
}
