/*
 * Stores a design VCF in the database as a Spring Batch tasklet. beforeStep reads the job ID and
 * the VCF path from the job parameters. execute converts the file to an entity and saves it
 * through a DAO obtained from the entity factory, so it depends on the two fields beforeStep sets.
 */
package com.telvizo.mutation.steps;

import com.telvizo.framework.converter.IVcfConverter;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.listener.StepExecutionListenerSupport;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SaveDesignResultStep extends StepExecutionListenerSupport implements Tasklet {

    private String vcfFilePath;
    private String jobID;

    public SaveDesignResultStep() {
        super();
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        JobParameters jobParameters = stepExecution.getJobParameters();
        this.jobID = jobParameters.getString("JOB_ID");
        // The job parameter name is looked up from the DESIGN_VCF_FILE_PATH_STRING pipeline
        // property rather than fixed here.
        this.vcfFilePath = jobParameters.getString(PipelineUtil.getProperty("DESIGN_VCF_FILE_PATH_STRING"));

    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {

        AbstractGPREntity entity;
        // Each execution builds a new application context from the XML and closes it when done.
        ApplicationContext ctx = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
        try {
            IVcfConverter converter = (IVcfConverter) ctx.getBean("DesignVcfFileConverter");
            // Passes both the file's base name and its full path, e.g. /data/x/design.vcf gives
            // design.vcf.
            entity = converter.convertToGPREntity(this.jobID, new File(this.vcfFilePath).getName(), null, null,
                    this.vcfFilePath);
            IGPRFactory gprFactory = (IGPRFactory) ctx.getBean("GPREntityFactory");
            IGPREntityDao vcfdao = gprFactory.getGPREntityDao("vcfDAO");
            vcfdao.saveEntity(entity);
        } finally {
            ((ClassPathXmlApplicationContext) ctx).close();
        }
        return RepeatStatus.FINISHED;
    }

}
