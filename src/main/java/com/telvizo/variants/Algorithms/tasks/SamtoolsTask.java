/*
 * Runs samtools-based variant calling as a fork/join task over a list of BCF files. For analysis
 * type 0 with by-chromosome set, the parameters-only constructor runs the mpileup command once
 * through ConvertInput and collects the .bcf files left in the output folder. compute then splits
 * that list into child tasks until each holds at most one file, and DoTask turns that file into a
 * VCF with the bcftools command. Every child shares the parent's outputVcf list, and Merge appends
 * results to it under a lock. getOutputVcf reads the merged list back through ConvertOutput.
 */
package com.telvizo.variants.Algorithms.tasks;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.utils.ProcessUtil;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;
import com.telvizo.variants.common.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class SamtoolsTask extends RecursiveTask<List<String>>  implements ISureCallTask<List<String>, List<String>>    
{
	private static final long		serialVersionUID	= 1488284004329666295L;
	/**
	 * Threshold for compute: a task whose size is at or below this runs DoTask instead of
	 * splitting.
	 */
	volatile int					ACCEPTABLESIZE		= 1;
	/**
	 * Number of BCF files this task covers. It is -1 until set, and compute treats -1 as small
	 * enough to run directly.
	 */
	volatile int					currentsize			= -1;
	private SamtoolsParameters		samtoolsParameters;
	private boolean				isbyChr				= false;
	/**
	 * Selects the branch in the constructor, ConvertInput and DoTask. Only 0 runs an external
	 * command in ConvertInput and DoTask.
	 */
	private int						analysisType		= 0;
	private List<String>			inputBCF			= new ArrayList<String>();
	/**
	 * Shared across the whole task tree: GetTaskSplit hands this same list to every child, so
	 * Merge synchronizes on it.
	 */
	private List<String>				outputVcf			= new ArrayList<String>();
	private String					workingDir;
	
	public List<String> getOutputVcf()
	{
		// Passes the merged list through ConvertOutput, which keeps only the paths that
		// BamUtil.checkFile accepts.
		return ConvertOutput(outputVcf);
	}
	
	public void setOutputVcf(List<String> outputVcf)
	{
		this.outputVcf = outputVcf;
	}
	
	public String getWorkingDir()
	{
		return workingDir;
	}
	
	public void setWorkingDir(String workingDir)
	{
		this.workingDir = workingDir;
	}
	
	public SamtoolsTask()
	{}
	
	/**
	 * Builds a child task over a list that has already been split. The size comes from that list,
	 * so inputBCF must not be null.
	 */
	public SamtoolsTask(SamtoolsParameters samtoolsParameters, boolean isbyCHR, List<String> inputBCF, List<String> outputVcf2, String workingdir)
	{
		this.samtoolsParameters = samtoolsParameters;
		this.analysisType = this.samtoolsParameters.getAnalysisType();
		this.isbyChr = isbyCHR;
		this.inputBCF = inputBCF;
		this.outputVcf = outputVcf2;
		this.currentsize = this.inputBCF.size();
		this.workingDir = workingdir;
	}
	/**
	 * Builds the root task, with the working directory defaulting to the folder that holds the
	 * executable. For type 0 without by-chromosome, inputBCF stays empty and currentsize stays -1,
	 * so compute runs DoTask on nothing and gets an empty list. Types 1 and 2 get size 1, but
	 * DoTask has no branch for them.
	 */
	public SamtoolsTask(SamtoolsParameters samtoolsParameters)
	{
		this.samtoolsParameters = samtoolsParameters;
		this.analysisType = this.samtoolsParameters.getAnalysisType();
		String exePath = this.samtoolsParameters.getExePath();
		this.workingDir = new File(exePath).getParent();
		switch (analysisType)
		{
			case 0:
				if (samtoolsParameters.isByChr())
				{
					isbyChr = true;
					List<String> inputfile = this.samtoolsParameters.getInputBam();
					String input = inputfile.get(0);
					// Runs mpileup inside the constructor, so building the root task blocks until
					// the external process exits.
					this.inputBCF = ConvertInput(this.samtoolsParameters.getInputBam());
					this.currentsize = this.inputBCF.size();
				}
				break;
			case 1:
				isbyChr = false;
				currentsize = 1;
				break;
			case 2:
				isbyChr = false;
				currentsize = 1;
				break;
			default:
				break;
		}
	}
	
	public static void main(String[] args)
	{
		
	}
	
	@Override
	public int GetTaskSize()
	{
		return currentsize;
	}
	
	@Override
	public void SetTaskSize(int tasksize)
	{
		this.currentsize = tasksize;
	}
	
	@Override
	protected List<String> compute()
	{
		List<String> output = new ArrayList<String>();
		// Leaves run DoTask. An exception there yields null, which Merge skips.
		if (this.GetTaskSize() <= this.ACCEPTABLESIZE)
		{
			try
			{
		        output = DoTask();
			}
			catch (Exception e)
			{
				output = null;
			}
		}
		else
		{
			// Forks the left half and computes the right half in this thread before joining, so
			// this worker does useful work while it waits. Both results go through Merge into the
			// shared outputVcf.
			List<ISureCallTask<List<String>, List<String>>> tasks = GetTaskSplit(this.GetTaskSize());
			SamtoolsTask LeftTask = (SamtoolsTask) tasks.get(0);
			SamtoolsTask RightTask = (SamtoolsTask) tasks.get(1);
			LeftTask.fork();
			List<String> RightOutPut = RightTask.compute();
			List<String> LeftOutPut = LeftTask.join();
			output = Merge(RightOutPut, LeftOutPut);	
		}
		return output;
	}

	public SamtoolsParameters getSamtoolsParameters()
	{
		return samtoolsParameters;
	}

	public void setSamtoolsParameters(SamtoolsParameters samtoolsParameters)
	{
		this.samtoolsParameters = samtoolsParameters;
	}

	@Override
	public List<String> ConvertInput(List<String> inputs)
	{
		List<String> output = new ArrayList<String>();
		switch (this.analysisType)
		{
			case 0:
				// Builds one mpileup command over all input BAMs and the targets and runs it once;
				// the per-file work happens later in DoTask.
				String targets = this.samtoolsParameters.getTargets();
				String[] cmdarray = this.samtoolsParameters.getMpileupCommand(inputs, targets);
				// Fills in the working directory for instances whose workingDir was never set.
				if (this.workingDir == null||this.workingDir.isEmpty())
				this.workingDir = new File(this.samtoolsParameters.getExePath()).getParent();

				int status = -1;
				Process p;
				try 
				{
					p = ProcessUtil.startProcess(cmdarray, workingDir, false);		
					// stderr is drained on its own thread and echoed to standard output. Without
					// this, a child process that fills the error pipe could block, and waitFor
					// would never return.
					final InputStream errorStream = p.getErrorStream();
					//print error streams
					 new Thread(new Runnable()
				        {
				            public void run()
				            {
				                int data = -1;
								try {
									while((data = errorStream.read()) != -1)
									{				
										System.out.print((char)data);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
				            }
				    }).start();		

					status = p.waitFor();
				} 
				catch (IOException e) 
				{
					// An I/O or interrupt failure is treated as a non-zero exit, so no BCFs are
					// collected and the result is empty.
					status = 1;
					e.printStackTrace();
				} 
				catch (InterruptedException e) 
				{
					status = 1;
					e.printStackTrace();
				}

				if (status == 0) //success
				{
					// On success the result is every .bcf file in the configured output folder,
					// not only the files this run wrote. The order follows File.listFiles, which
					// is unspecified.
					String samtoolsOutPutFolderPath = this.samtoolsParameters.getSamtoolsOutPutFolderPath();
					File output_samtools = new File(samtoolsOutPutFolderPath);
					if (output_samtools.exists() && output_samtools.isDirectory())
					{
						File[] outputBCFs = output_samtools.listFiles();
						if (outputBCFs != null && (!(outputBCFs.length == 0)))
						{
							for(File bcf : outputBCFs)
							{
								String bcfname = bcf.getName();
								if(bcfname.endsWith(".bcf"))
								output.add(bcf.getAbsolutePath());
							}
						}
					}
				}

				break;
			default:
				break;
		}
		return output;
	}


	@Override
	public List<ISureCallTask<List<String>, List<String>>> GetSubTasks(
			int tasksize) {
		return GetTaskSplit(tasksize);
	}

	@Override
	public List<ISureCallTask<List<String>, List<String>>> GetTaskSplit(int tasksize)
	{
		List<ISureCallTask<List<String>, List<String>>> tasks = new ArrayList<ISureCallTask<List<String>, List<String>>>();
		// Splits by currentsize and ignores tasksize. When half is 1 (sizes 2 and 3), the first
		// child gets one file; otherwise it gets half + 1. For example, 4 files split into 3 and
		// 1, and 5 files split into 3 and 2. Repeated splitting reaches single-file leaves.
		if (currentsize > 1)
		{
			List<String> firsthalf = new ArrayList<String>();
			List<String> secondhalf = new ArrayList<String>();
			int totalCH = currentsize;
			int half = totalCH / 2;
			if (half == 1)
			{
				firsthalf.addAll(inputBCF.subList(0, half));
				secondhalf.addAll(inputBCF.subList(half, inputBCF.size()));
			}
			else
			{
				firsthalf.addAll(inputBCF.subList(0, half + 1));
				secondhalf.addAll(inputBCF.subList(half + 1, inputBCF.size()));
			}

			SamtoolsTask t1 = new SamtoolsTask(this.samtoolsParameters,isbyChr, firsthalf, this.outputVcf, workingDir);
			SamtoolsTask t2 = new SamtoolsTask(this.samtoolsParameters, isbyChr, secondhalf, this.outputVcf,workingDir);
			tasks.add(t1);
			tasks.add(t2);
		}
		else if (currentsize == 1)
		{
			// A size of exactly one yields a single child over a copy of the list; a size of 0 or
			// -1 yields an empty list.
			List<String> input = new ArrayList<String>();
			input.addAll(this.inputBCF);
			SamtoolsTask t3 = new SamtoolsTask(this.samtoolsParameters,isbyChr, input, this.outputVcf, workingDir);
			tasks.add(t3);
		}
		return tasks;
	}

	/**
	 * Appends to this task's outputVcf and returns that same list. Subtasks share the list, so
	 * appends lock on it and a result that is the list itself is not added again.
	 * ConvertOutput's unique call removes any repeats.
	 */
	@Override
	public List<String> Merge(List<String> subRoutputs1,
			List<String> subRoutputs2)
	{
		synchronized (outputVcf)
		{
			if(subRoutputs1 != null && subRoutputs1 != outputVcf && (!subRoutputs1.isEmpty()))
			{
				outputVcf.addAll(subRoutputs1);
			}
			if(subRoutputs2 != null && subRoutputs2 != outputVcf && (!subRoutputs2.isEmpty()))
			{
				outputVcf.addAll(subRoutputs2);
			}
		}
		return outputVcf;
	}

	@Override
	public List<String> DoTask()
	{
		List<String> output = new ArrayList<String>();
		switch (this.analysisType)
		{
			case 0:
				
				// Only the first BCF is processed, so a leaf is expected to hold one file. An
				// empty list gives an empty result.
				if (!inputBCF.isEmpty())
				{
					String bcfFile = inputBCF.get(0);
					// swap the extension only, not any "bcf" inside the directory part
					String outputVCF = bcfFile.replaceFirst("\\.bcf$", ".vcf");
					// For /out/chr1.bcf the VCF path is /out/chr1.vcf; a name that does not end in
					// .bcf is left unchanged. The command comes from the parameters, and the VCF
					// path is passed to ProcessUtil alongside it.
					String[] cmdarray = this.samtoolsParameters.getBCFToolsCommand(bcfFile);
					Process p;
					int status  = -1;
					try {
						p = ProcessUtil.startProcess(outputVCF, cmdarray, workingDir);		
						p.getErrorStream();
						status = p.waitFor();
					} catch (IOException e) {
						status = 1;
						e.printStackTrace();
					} catch (InterruptedException e) {
						// Interrupts map to -1 and I/O failures to 1. Both differ from 0, so in
						// either case no path is returned.
						status = -1;
						e.printStackTrace();
					}	
					if (status == 0)
					{
						File vcfOutFile = new File(outputVCF);
						if (vcfOutFile.exists())
						{
							VcfFileIterator vcffile = new VcfFileIterator(outputVCF);
							try
							{
								// The VCF counts only if it loads with at least one entry. A load
								// failure is swallowed and leaves the result empty.
								List<VcfEntry> entries = vcffile.load();		
								//validate vcf
								if (entries != null && (!entries.isEmpty()))
								{
									output.add(vcfOutFile.getAbsolutePath());
								}				
							}
							catch(Exception e)
							{
							} 
						}
					}
				}
				break;
			default:
				break;
		}
		
		return output;
	}

	@Override
	public List<String> ConvertOutput(List<String> outputs) {
		List<String> vcfFiles = new ArrayList<String>();
		// Throws on a null list. Each path is kept only if BamUtil.checkFile accepts it.
		for(String output : outputs)
		{
			if(BamUtil.checkFile(output))
			vcfFiles.add(output);
		}		
		return Utils.unique(vcfFiles);
	}


	@Override
	public ISureCallAction<List<String>> getSubAction(int tasksize) {
		return null;
	}


	@Override
	public void DoAction() {
		
	}


	@Override
	public List<ISureCallTask<List<String>, List<String>>> GetTasksOfSize(
			int tasksize, int actionsize) {
		return null;
	}

}
