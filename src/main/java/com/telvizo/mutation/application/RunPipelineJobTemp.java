/*
 * Starts the mutation pipeline batch job with the fixed context "/Pipeline-context.xml", plus a
 * watcher thread that ends the JVM when a marker file appears in the job folder. main removes the
 * last argument as the monitor type, sets up loggers from arguments 0, 1 and 3, and loads database
 * settings from the Spring entity factory context. It then calls RunJobsUtil.startJob with the
 * context, the monitor type and the remaining args. The job folder comes from the value after "="
 * in the second argument.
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

public class RunPipelineJobTemp {

	private static Logger objLogger 	=  Logger.getLogger(RunPipelineJobTemp.class.getName());
	private static String applicationProperty;
	public static void main(String[] args) {
		try {
			 if(System.getProperty("os.name").toLowerCase().startsWith("mac")){
	        	 URL trayIconURL	=	RunPipelineJobTemp.class.getResource("/com/telvizo/cgh/ui/components/jideIcons/surecall_icon.png");
	        	 Image trayIconImg	=	new ImageIcon(trayIconURL).getImage();
	        	 Taskbar.getTaskbar().setIconImage(trayIconImg);
	         }
			// The monitor type must be the last argument, and it is removed before any other index
			// is read.
			String jobMonitorType				 =	args[args.length - 1];
			args								 =	removeLastElement(args);
			ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
			int logArg	 =	0;
			int logPathArg=	1;
			// The pipeline logger index here is 3.
			int pipelineLoggerArg=3;
			
			System.out.println("test");
			
			String debugMsg = PipelineUtil.getDebugMsg(1130, "main");
			RunJobsUtil.setupLogger(args, logArg, logPathArg,pipelineLoggerArg);
			objLogger.debug(debugMsg);
			ArrayList<String> argv = new ArrayList<>();
			applicationProperty = PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE");
			ClassPathXmlApplicationContext iContext = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
			PipelineUtil.setDBProperties(iContext);
			IGPREntityDao gprEntityDao	=	null;
			// The first startJob argument is this fixed path, followed by the monitor type and
			// then the remaining args.
			argv.add("/Pipeline-context.xml");
			argv.add(jobMonitorType);
			argv.addAll(Arrays.asList(args));
			String folderPath 						=	getJobDir(args);
			// Started before startJob, so polling runs alongside the job.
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
			// Too few arguments, or no "=", is caught as IndexOutOfBoundsException and leaves
			// jobDir as "".
			jobDir = arguments[1].toString().split("=")[1];	 // 2nd arguments
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return jobDir;
	}
	/**
	 * Returns a copy without the last element, with order preserved.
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
				// Adds a trailing separator so the marker name becomes a child of the folder.
				if(!folderPath.endsWith(File.separator))
					folderPath	=	folderPath+File.separator;
				File file = new File(folderPath+Messages.getMessage(151465));
				// Polls every second and ends only through System.exit(0), after writing message
				// 151405, once the file named by message 151465 exists.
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
