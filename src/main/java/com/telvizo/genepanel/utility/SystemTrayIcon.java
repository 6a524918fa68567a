package com.telvizo.genepanel.utility;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * Shows a job's status as a notice of the system tray. Where the machine has no tray (a headless
 * machine), nothing is shown and the notice is only logged.
 */
public class SystemTrayIcon {

	private static Logger objLogger = Logger.getLogger(SystemTrayIcon.class.getName());

	public SystemTrayIcon() {
	}

	public void displaySytemTray(String message, String jobName) {
		// The notice is logged first, so headless runs still record it.
		objLogger.info(jobName + ": " + message);
		if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported())
			return;
		try {
			// A TrayIcon needs an image; this one is a blank, transparent 16x16 square.
			TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), jobName);
			SystemTray.getSystemTray().add(trayIcon);
			trayIcon.displayMessage(jobName, message, TrayIcon.MessageType.INFO);
		} catch (Exception e) {
			// Tray errors are only logged at debug level; the job goes on.
			objLogger.debug("System tray not available", e);
		}
	}
}
