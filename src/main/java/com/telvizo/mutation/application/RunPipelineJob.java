/*
 * Starts the mutation pipeline batch job, plus a watcher thread that ends the JVM once a marker
 * file appears in the job folder. main removes the last argument as the job monitor type and sets
 * up loggers from arguments 0, 1 and 2. It loads database settings from the Spring entity factory
 * context, then passes the context file, the monitor type and the remaining args to
 * RunJobsUtil.startJob. The job folder is the value after "=" in the second argument.
 */
package com.telvizo.mutation.application;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.util.RunJobsUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.utils.ConsoleWriter;

import java.awt.Image;
import java.awt.Taskbar;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RunPipelineJob {

	private static Logger objLogger 	=  Logger.getLogger(RunPipelineJob.class.getName());
	private static String applicationProperty;
	public static void main(String[] args) {
		try {
			 // On macOS only, sets the taskbar icon from a classpath image.
			 if(System.getProperty("os.name").toLowerCase().startsWith("mac")){
	        	 URL trayIconURL	=	RunPipelineJob.class.getResource("/com/telvizo/cgh/ui/components/jideIcons/surecall_icon.png");
	        	 Image trayIconImg	=	new ImageIcon(trayIconURL).getImage();
	        	 Taskbar.getTaskbar().setIconImage(trayIconImg);
	         }
			// The monitor type must be the last argument, and it is removed before the logger
			// indexes are read.
			String jobMonitorType				 =	args[args.length - 1];
			args								 =	removeLastElement(args);
			ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
			int logArg	 =	0;
			int logPathArg=	1;
			int pipelineLoggerArg=2;
			String debugMsg = PipelineUtil.getDebugMsg(1130, "main");
			RunJobsUtil.setupLogger(args, logArg, logPathArg,pipelineLoggerArg);
			objLogger.debug(debugMsg);
			ArrayList<String> argv = new ArrayList<>();
			applicationProperty = PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE");
			ClassPathXmlApplicationContext iContext = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
			PipelineUtil.setDBProperties(iContext);
			IGPREntityDao gprEntityDao	=	null;
			argv.add(applicationProperty);
			// Order passed to startJob: context file, monitor type, then the remaining args in
			// their original order.
			argv.add(jobMonitorType);
			argv.addAll(Arrays.asList(args));
			String folderPath 						=	getJobDir(args);
			// Started before startJob, so polling runs while the job does.
			new JobExitThread(folderPath).start();
			RunJobsUtil.startJob(argv, folderPath);
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "main"));
		} catch (Exception e) {
			objLogger.error(e);
		}
	}
	private static String getJobDir(String[] arguments){
		String jobDir = "";
		try{			
			// Fewer than two arguments, or no "=" in the second, throws an
			// IndexOutOfBoundsException subtype, which is printed; jobDir then stays "".
			jobDir = arguments[1].toString().split("=")[1];	 // 2nd arguments
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return jobDir;
	}
	/**
	 * Copies every element except the last, keeping their order.
	 */
	private static String[] removeLastElement(String[] args){
		String[] arguments	=	new String[args.length-1];
		for (int i = 0; i < args.length-1; i++) {
			arguments[i]	=	args[i];
		}
		return arguments;
	}

	static class JobExitThread extends Thread{
		String folderPath;
		public JobExitThread(String folderPath) {
			this.folderPath	=	folderPath;
		}
		
		@Override
		public void run() {
			if(folderPath != null){
				// Ensures the marker name joins as a child, so "/jobs/J1" becomes "/jobs/J1/".
				if(!folderPath.endsWith(File.separator))
					folderPath	=	folderPath+File.separator;
				File file = new File(folderPath+Messages.getMessage(151465));
				// Checks once a second; the only way out is System.exit when the file named by
				// message 151465 exists, after message 151405 is written through ConsoleWriter.
				while(true){
					try {
						if(file.exists()){
							ConsoleWriter.writeToFile(true, Messages.getMessage(151405));
							System.exit(0);
						}
						Thread.sleep(1000);
					} catch (InterruptedException | NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
