/*
 * Caches parsed XML configuration files by systemId, which is used as a file path, and hands out
 * named top-level sections as ConfigurationImpl wrappers. getConfiguration looks in the static map
 * first and parses the file through initElement only on a miss.
 */
package com.hs.frmwk.server.config;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Avalon Configuration Repository
 * 
 */
public class ConfigurationRepository {

    static Logger logger = Logger.getLogger(ConfigurationRepository.class);

    /**
     * Maps systemId to the parsed root element. Entries are only added, never removed.
     */
    private static HashMap elementMap = new HashMap();

    private ConfigurationRepository() {
    }

    public static Configuration getConfiguration(String systemId, String name) {
        ConfigurationImpl conf = null;
        // After one successful parse, later calls reuse the cached tree. Edits to the file on disk
        // are not seen.
        Element root = (Element) ConfigurationRepository.elementMap.get(systemId);

        if (null == root) {
            root = initElement(systemId);
        }

        // Returns null when the file could not be parsed or the root has no child for name.
        if (null != root) {
            Element confElem = root.getChild(name);
            if (null != confElem) {
                conf = new ConfigurationImpl(confElem);
            }
        }

        return conf;
    }

    private static Element initElement(String systemId) {
        Element root = null;

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            Parser p = new ParserImpl();
            File file = new File(systemId);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            p.parse(bis);

            root = p.getDocumentElement();

            // Cached only after a successful parse. A failing file is parsed again on every call.
            ConfigurationRepository.elementMap.put(systemId, root);
        } catch (Exception e) {
            // Only the path is logged, not the exception.
            logger.error(new StringBuffer("Cannot parse ").append(systemId).toString());
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception ignore) {
                }
            }

            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }

        return root;
    }
}
