/*
 * Takes an inventory command response from the queue, parses it as JSON and passes it to the
 * inventory response handler. When that succeeds, it asks the scheduler to run the compliance
 * summary task asynchronously. Exceptions are logged to "BMPInventoryLogger" and not rethrown.
 */
package com.me.bmp.server.command.processors;

import com.me.bmp.agent.handlers.command.InventoryCommandResponseHandler;
import com.me.bmp.server.compliance.summary.BSPComplianceSummaryGenerationTask;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BMPInventoryCommandProcessor extends DCQueueDataProcessor
{
	/**
	 * The static and instance fields both refer to the same "BMPConfigurationLogger" logger.
	 */
	public static final Logger	LOGGER			= Logger.getLogger("BMPConfigurationLogger");
	Logger						logger			= Logger.getLogger("BMPConfigurationLogger");
	String						separator		= "\t";
	private static String	sourceClass = BMPInventoryCommandProcessor.class.getName();
	
	public void processData(DCQueueData qData)
	{
		try
		{
			// The queue data's string form is round-tripped through UTF-8 bytes and then parsed;
			// malformed JSON throws, is logged below, and the summary is skipped.
			JSONObject invJSON = new JSONObject(new String(qData.queueData.toString()
					.getBytes("UTF-8"), "UTF-8"));
			new InventoryCommandResponseHandler().processResponse(invJSON);
			// Scheduled only after the response handler returns normally.
			performTechSummary();
		}
		catch (IllegalStateException ex)
		{
			Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE,
					"Exception occured while procesing the inventory command", ex);
		}
		catch (SecurityException ex)
		{
			Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE,
					"Exception occured while procesing the inventory command", ex);
		}
		catch (Exception ex)
		{
			Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE,
					"Exception occured while procesing the inventory command", ex);
		}

	}
	
	/**
	 * The task is named by class name and given an empty map and empty properties. A failure to
	 * schedule is logged here and never reaches processData's handlers.
	 */
	private void performTechSummary() {
		try {
		  logger.log(Level.INFO, "Going to initiate the "
		      + "BSPSummaryGenerationTask asynchronously");
		  String className = BSPComplianceSummaryGenerationTask.class
		      .getName();
		  Properties taskProps = new Properties();
		  HashMap taskInfoMap = new HashMap();
		  ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap,
		      taskProps);
		} catch (Exception ex) {
		  logger.log(Level.SEVERE, "Unable to initiate summary"
		      + " generation task asynchronously", ex);
		}
	}

}
