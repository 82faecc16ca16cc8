/*
 * Standalone Avalon container that builds blocks from an assembly XML document and a configuration
 * XML document. main reads both documents, and start creates each block listed under the assembly
 * root in document order. It records each block under the service name from its .xinfo descriptor,
 * then services, configures, initializes and starts it. getServiceName also fills depMap with
 * role-to-service mappings, which lookup uses when a key is not itself a service name. A shutdown
 * hook registered at the end of start calls forceShutdown, which stops the blocks.
 */
package com.hs.frmwk.container.simple;

import com.hs.frmwk.server.config.ConfigurationImpl;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.ServiceManager;

public class SimpleContainer implements ServiceManager {
    private Element assemblyRoot = null;
    private Element configRoot = null;
    /**
     * Blocks in creation order, walked by forceShutdown.
     */
    private Vector blockVector = null;
    /**
     * Service name from each block's .xinfo descriptor to the block instance.
     */
    private Hashtable blockMap = null;
    /**
     * Dependency role name to service name, shared by all blocks, so a role declared by two blocks
     * keeps the last mapping read.
     */
    private Hashtable depMap = null;

    public SimpleContainer(Element assemblyRoot, Element configRoot) {
        this.assemblyRoot = assemblyRoot;
        this.configRoot = configRoot;
    }

    public void start() throws Exception {
        // The collections are created only here, so lookup or forceShutdown before start throws
        // NullPointerException.
        this.blockMap = new Hashtable();
        this.depMap = new Hashtable();
        this.blockVector = new Vector();

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        int blockCount = this.assemblyRoot.getChildCount();

        for (int i = 0; i < blockCount; i++) {
            Element block = this.assemblyRoot.childAt(i);

            String blockName = block.getAttribute("name");
            String blockClassName = block.getAttribute("class");

            Object blockObject = cl.loadClass(blockClassName).newInstance();
            // Also adds this block's dependency roles to depMap; a null service name makes
            // Hashtable.put throw NullPointerException and aborts start.
            String serviceName = getServiceName(cl, blockClassName);

            this.blockMap.put(serviceName, blockObject);
            this.blockVector.add(blockObject);

            Element confElem = this.configRoot.getChild(blockName);

            ConfigurationImpl conf = new ConfigurationImpl(confElem);

            // Blocks are serviced as they are created, so a lookup during service, configure,
            // initialize or start finds only blocks listed earlier in the assembly.
            ContainerUtil.service(blockObject, this);
            ContainerUtil.configure(blockObject, conf);

            ContainerUtil.initialize(blockObject);
            ContainerUtil.start(blockObject);
        }

        ShutdownHook hook = new ShutdownHook(this);
        // Registered only after every block has started; an exception earlier in the loop leaves
        // no hook, and blocks already started are not stopped.
        Runtime.getRuntime().addShutdownHook(hook);
    }

    public boolean hasService(String key) {
        return (null != lookup(key));
    }

    public Object lookup(String key) {
        // Example: with depMap mapping role "store" to service "Storage", lookup("store") misses
        // blockMap, finds "Storage" in depMap and returns the block registered under that name.
        Object component = this.blockMap.get(key);

        if (null == component) {
            String service = (String) this.depMap.get(key);

            if (null != service) {
                component = this.blockMap.get(service);
            }
        }

        return component;
    }

    public void release(Object object) {
        ;
    }

    public void forceShutdown() {
        System.out.println("Shutting down SimpleContainer...");

        // Stops blocks in the same order they were started, ignoring each failure so the rest
        // still stop; blocks are not disposed.
        Iterator it = this.blockVector.iterator();

        while (it.hasNext()) {
            Object blockObject = it.next();

            try {
                ContainerUtil.stop(blockObject);
            } catch (Exception e) {
                ;
            }
        }
    }

    private String getServiceName(ClassLoader cl, String blockClassName) {
        String serviceName = null;

        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            // Resource path of the block's .xinfo descriptor, derived from its class name
            StringBuffer resPathBuf = new StringBuffer(blockClassName.length() + 6);

            // Example: "a.b.Foo" becomes "a/b/Foo.xinfo"; the buffer capacity adds 6 for the
            // ".xinfo" suffix, since each dot is replaced by exactly one slash.
            String[] nodes = StringUtils.split(blockClassName, ".");
            int nodeLen = (null == nodes) ? 0 : nodes.length;

            for (int i = 0; i < nodeLen; i++) {
                resPathBuf.append(nodes[i]);

                if (i < (nodeLen - 1)) {
                    resPathBuf.append('/');
                }
            }

            resPathBuf.append(".xinfo");

            System.out.println("resPath: " + resPathBuf.toString());

            is = cl.getResourceAsStream(resPathBuf.toString());
            bis = new BufferedInputStream(is);

            Parser parser = new ParserImpl();
            parser.parse(bis);

            Element root = parser.getDocumentElement();

            // Only the first services/service element counts; without one the method returns null.
            Element serviceNameElem = XPathUtil.selectSingleElement(root, "services/service");

            if (null != serviceNameElem) {
                serviceName = serviceNameElem.getAttribute("name");
            }

            Element[] deps = XPathUtil.selectElements(root, "dependencies/dependency");
            int depLen = (null == deps) ? 0 : deps.length;

            for (int i = 0; i < depLen; i++) {
                Element dep = deps[i];

                // A dependency lacking a role or service child throws NullPointerException, caught
                // below, which skips the remaining dependencies but keeps the service name already
                // found.
                Element role = dep.getChild("role");
                Element service = dep.getChild("service");

                this.depMap.put(role.getText(), service.getAttribute("name"));
            }
        } catch (Exception e) {
            // Any failure is only printed; the caller gets the name found so far, possibly null.
            e.printStackTrace();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception ce) {
                    ;
                }
            }

            if (null != is) {
                try {
                    is.close();
                } catch (Exception ce) {
                    ;
                }
            }
        }

        return serviceName;
    }

    public static void main(String[] args) throws Exception {
        String assemblyPath = System.getProperty("SimpleContainer.assembly");
        String configPath = System.getProperty("SimpleContainer.config");

        // The system properties are used only when both are set; if either is missing, both paths
        // come from the arguments, and fewer than two arguments ends the process with status 1.
        if ((null == assemblyPath) || (null == configPath)) {
            if (args.length < 2) {
                displayUsage();
                System.exit(1);
            } else {
                assemblyPath = args[0];
                configPath = args[1];
            }
        }

        Element assemblyRoot = getRootFromFile(assemblyPath);
        Element configRoot = getRootFromFile(configPath);

        SimpleContainer container = new SimpleContainer(assemblyRoot, configRoot);
        // start returns once every block is started; forceShutdown later runs through the hook
        // when the JVM exits.
        container.start();
    }

    private static void displayUsage() {
        System.out.println("Usage: java SimpleContainer assembly.xml config.xml");
    }

    /**
     * Throws the cause of any read or parse failure, so main() stops with it.
     */
    private static Element getRootFromFile(String path) throws Exception {
        Element root = null;

        File file = new File(path);

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            Parser p = new ParserImpl();

            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            p.parse(bis);

            root = p.getDocumentElement();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception e) {
                    ;
                }
            }

            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

        return root;
    }
}
