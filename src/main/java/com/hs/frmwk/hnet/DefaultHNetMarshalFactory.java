/*
 * Builds HNetMarshal instances from a configured class. getInstance uses the no-argument
 * constructor when args is null. Otherwise commons-beanutils ConstructorUtils picks a constructor
 * that matches the argument types. Any failure is logged and null is returned, so callers must
 * check the result.
 */
package com.hs.frmwk.hnet;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.log4j.Logger;

public class DefaultHNetMarshalFactory implements HNetMarshalFactory {
    static Logger logger = Logger.getLogger(DefaultHNetMarshalFactory.class);

    private Class clazz;
    private Object[] args;

    public DefaultHNetMarshalFactory() {
    }

    public DefaultHNetMarshalFactory(Class clazz) {
        this.clazz = clazz;
    }

    public DefaultHNetMarshalFactory(Class clazz, Object[] args) {
        this(clazz);
        this.args = args;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    public Class getClazz() {
        return this.clazz;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object[] getArgs() {
        return this.args;
    }

    public HNetMarshal getInstance() {
        HNetMarshal hm = null;
        try {
            // Only null selects the no-argument path; an empty array still goes through
            // ConstructorUtils.
            if (null == args) {
                hm = (HNetMarshal)clazz.newInstance();
            } else {
                hm = (HNetMarshal)ConstructorUtils.invokeConstructor(clazz, args);
            }
        } catch (Exception ex) {
            // This also catches a class that does not implement HNetMarshal or a null clazz;
            // either way null is returned.
            logger.error("Cannot create an item of HNetMarshal!", ex);
        }
        return hm;
    }
}
