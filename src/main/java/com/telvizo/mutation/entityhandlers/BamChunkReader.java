package com.telvizo.mutation.entityhandlers;

import ca.mcgill.mcb.pcingola.interval.Interval;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public 
class BamChunkReader implements Runnable {
	public final static int SIZEOfChunk=1000;
	private BamRecordReader reader;
    private ArrayBlockingQueue<List<SAMRecord>> readerQueue;
	private 		AtomicBoolean  success;
 	private List<Interval> bedFile=null;

    public BamChunkReader( BamRecordReader reader, ArrayBlockingQueue<List<SAMRecord>> readerQueue) {
    	this.reader=reader;
    	this.readerQueue = readerQueue;
    	success =new AtomicBoolean();

    }
    public boolean isComplete() {
    	return this.success.get();
    }
   

	public void run() {
		try{
			// create chunk sizeOfChunk in list and add to queue.
			// when finished set success to true
 			List<SAMRecord> chunk = new ArrayList<>();
			while (reader.hasNext()) {
				SAMRecord record=reader.next();
				chunk.add(record);
				if (chunk.size() >= SIZEOfChunk) {
					// Blocks while the queue is full, so reading never runs further ahead than the
					// queue capacity.
					readerQueue.put(chunk);
					chunk = new ArrayList<>();
				}
			}
			// Sends the last partial chunk; an empty one here would be read as end of stream.
			if (chunk.size() > 0) {
				readerQueue.put(chunk);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch (Exception e) {
			// Other exceptions are rethrown so the failure of the read is not hidden.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// an empty chunk marks the end of the stream for consumers
			this.success.set( true);
			try {
				readerQueue.put(new ArrayList<>());
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

		}
	}
	public static void main(String[] args) {
 
	}

}
