/*
 * Runs the default target of an Ant build file for each consumed item, passing the item in as a
 * project property. initialize builds one Ant Project with a Log4j build listener and a default
 * input handler. consume reparses the build file into that project on every call, so changes to
 * the file apply to the next item. It returns 3 when parsing or running the build fails.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.input.DefaultInputHandler;
import org.apache.tools.ant.listener.Log4jListener;

public class AntConsumer
    implements Consumer
{
    static Logger logger = Logger.getLogger(AntConsumer.class);

    private String buildFilePath = null;
    private File buildFile = null;
    private Project project = null;
    /**
     * Name of the Ant property that receives the consumed item; a consumer attribute can override
     * it.
     */
    private String stuffsPropertyName = "stuffs";
    private int messageLevel = Project.MSG_INFO;

    public
    AntConsumer()
    {

    }

    public
    void setBuildFile(String buildFilePath)
    {
        // Property placeholders in the path are replaced once, when it is set; the getter returns
        // the substituted path, not the raw attribute.
        this.buildFilePath = StringUtils.replaceByProperties(buildFilePath);
        this.buildFile = new File(this.buildFilePath);
    }

    public
    String getBuildFile()
    {
        return this.buildFilePath;
    }

    public
    void setStuffsPropertyName(String propertyName)
    {
        this.stuffsPropertyName = propertyName;
    }

    public
    String getStuffsPropertyName()
    {
        return this.stuffsPropertyName;
    }

    public
    void setMessageLevel(int messageLevel)
    {
        this.messageLevel = messageLevel;
    }

    public
    int getMessageLevel()
    {
        return this.messageLevel;
    }

    public
    void initialize()
    {
        Log4jListener listener = new Log4jListener();
        DefaultInputHandler inputHandler = new DefaultInputHandler();

        project = new Project();

        project.setCoreLoader(null);

        project.addBuildListener(listener);
        project.setInputHandler(inputHandler);
        project.init();
    }

    public
    int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException
    {
        int sc = 0;

        // Builds the project lazily if consume is reached without initialize having been called.
        if (null == this.project)
        {
            initialize();
        }

        logger.info("Consuming: " + stuffs);
        try
        {
            // Targets from the previous run are cleared before reparsing, so each run sees only
            // what the build file currently contains.
            project.getTargets().clear();
            ProjectHelper.configureProject(project, buildFile);
            // stuffs must be a String; any other type fails the cast and is reported as status 3,
            // like a build failure.
            project.setProperty(stuffsPropertyName, (String) stuffs);
            // Only the build file's default target is executed.
            project.executeTarget(project.getDefaultTarget());
        }
        catch (Exception ex)
        {
            sc = 3;
            logger.warn("Failed to execute " + buildFile, ex);
        }

        return sc;
    }
}
