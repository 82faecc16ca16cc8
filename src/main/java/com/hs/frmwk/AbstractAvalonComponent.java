package com.hs.frmwk;

import org.apache.avalon.framework.logger.AbstractLogEnabled;

/**
 * Base class of the framework's Avalon blocks. Each block adds the lifecycle interfaces it needs
 * (Serviceable, Configurable, Initializable, Startable) and is driven by the container.
 */
public abstract class AbstractAvalonComponent extends AbstractLogEnabled {
}
