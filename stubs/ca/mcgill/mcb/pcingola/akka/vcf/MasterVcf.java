// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.akka.vcf;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import java.util.ArrayList;
import java.util.List;

/**
 * Master of a pool of worker actors: VCF lines it is sent go round-robin to the workers (parsed
 * into VcfEntry first when parseNow is set); the workers' answers (of type T) are collected.
 */
public abstract class MasterVcf<T> extends UntypedActor {
	protected boolean parseNow = true;
	protected final List<ActorRef> workers = new ArrayList<ActorRef>();
	protected final List<T> results = new ArrayList<T>();
	private final Props workerProps;
	private final int numActors;
	private int nextWorker;
	private int lineNum;

	public MasterVcf(Props workerProps, int numActors) {
		this.workerProps = workerProps;
		this.numActors = numActors;
	}

	@Override
	public void preStart() {
		for (int i = 0; i < numActors; i++)
			workers.add(getContext().actorOf(workerProps));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Object message) throws Exception {
		if (workers.contains(getSender())) {
			results.add((T) message);
		} else if (message instanceof String) {
			lineNum++;
			Object work = parseNow ? new VcfEntry(null, (String) message, lineNum, true) : message;
			workers.get(nextWorker).tell(work, getSelf());
			nextWorker = (nextWorker + 1) % workers.size();
		} else {
			unhandled(message);
		}
	}
}
