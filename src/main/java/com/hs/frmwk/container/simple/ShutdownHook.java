/*
 * Thread registered as a JVM shutdown hook that stops its SimpleContainer's blocks.
 */
package com.hs.frmwk.container.simple;

final class ShutdownHook extends Thread {
	private SimpleContainer container;

	protected ShutdownHook(SimpleContainer container) {
		this.container = container;
	}

	public void run() {
		container.forceShutdown();
	}
}
