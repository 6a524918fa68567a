/*
 * Assembles candidate haplotypes for a region from its reads by building k-mer graphs at several
 * k-mer sizes and reading off their best-ranked paths. assemble checks its inputs and returns only
 * the reference haplotype when the region has no alternate reads. Otherwise it stores params and
 * refBases in fields before makeNetwork and searchBestRankedPaths run, since both read those
 * fields. Each graph is built, pruned, trimmed to the reference source and sink, compacted and
 * checked against the reference before joining networks. Because this state lives in fields,
 * concurrent calls on one instance would share it.
 */
package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.Edge;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.Node;
import com.telvizo.mutation.entities.collections.Paths;
import com.telvizo.mutation.entities.collections.Paths.Path;
import com.telvizo.mutation.entities.collections.ReadNetwork;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.common.Utils;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class Assembler implements IAssemble {

	private AssembleParams params=null;
	
	/**
	 * Graphs that passed validation for the current call; the list is cleared at the start of each
	 * makeNetwork.
	 */
	private final List<ReadNetwork> networks = new ArrayList<ReadNetwork>();
	
	private  byte[] refBases=null;
	
	@Override
	public List<Haplotype> assemble(BAMRegion bamRegion,
			Haplotype refHaplotype, byte[] refBases, AssembleParams params) {
		

		try{
								
			
			
			if(bamRegion==null )
			{
				 throw new IllegalArgumentException("BAM region is null.");
				
			}
			
			if(refHaplotype==null )
			{
				 throw new IllegalArgumentException("Reference haplotype cannot be null.");
				
			}
			
			// A null refBases throws here and leaves as the wrapped exception below; a length that
			// differs from the region falls back to the region's own sequence.
			if(	refBases.length!= bamRegion.getRefLocation().size()){
				refBases= bamRegion.getSequence();
			}
			
			if(! bamRegion.hasAlt()){

				List<Haplotype> addedHaplotypes = new ArrayList<Haplotype>();

				// The caller's reference haplotype object is itself updated and returned.
				Haplotype novel = refHaplotype;

				// Offset of the extended window relative to the region; an extended start of 980
				// and a region start of 1000 give -20.
				int alignmentOffset = bamRegion.getExtendedrefLocation()
						.getStart() - bamRegion.getRefLocation().getStart();

				novel
				.setAlignmentStartHapwrtRef(alignmentOffset);

				Cigar c = new Cigar();
				c.add(new CigarElement(novel.getBases().length,
						CigarOperator.M));
				novel.setCigar(c);

				addedHaplotypes.add(novel);
				

				return addedHaplotypes;

				
			}
			
			this.params=params;
			
			List<SAMRecord> reads = bamRegion.getReads();
			
			int maxReadLength = bamRegion.getMaxReadLength();
					
			
			this.refBases=refBases;

			// makeNetwork fills networks, which searchBestRankedPaths then reads.
			makeNetwork(reads,refHaplotype, maxReadLength);
			
			return searchBestRankedPaths(refHaplotype,refBases,bamRegion.getRefLocation(),bamRegion.getExtendedrefLocation());

		}catch(Exception e)
		{
			// Any failure, including a null parameter, goes to the caller, which could not tell an
			// empty list from a region without variants.
			throw new IllegalStateException(e);
		}
		
	}

	/**
	 * Returns the reference haplotype first, then each distinct path haplotype whose left-aligned
	 * cigar covers the same reference length.
	 */
	private List<Haplotype> searchBestRankedPaths(
			Haplotype refHaplotype, byte[] refBases, BAMRegion refLocation, BAMRegion extendedrefLocation) {
		
		

		List<Haplotype> novelHaplotypes = new ArrayList<Haplotype>();

		Haplotype alignedRefHaplotype = refHaplotype;
		
		int alignmentOffset = extendedrefLocation.getStart() - refLocation.getStart();

		alignedRefHaplotype
		.setAlignmentStartHapwrtRef(alignmentOffset);

		Cigar c = new Cigar();
		c.add(new CigarElement(alignedRefHaplotype.getBases().length,
				CigarOperator.M));
		alignedRefHaplotype.setCigar(c);

		novelHaplotypes.add(alignedRefHaplotype);
		
		int alignmentOffsetHapwrtRef = alignedRefHaplotype.getAlignmentStartHapwrtRef();
		
		int haplotypeEnd =alignedRefHaplotype.getAlignmentStartHapwrtRef()+alignedRefHaplotype.getCigar().getReferenceLength();
		
		for(ReadNetwork g:this.networks)
		{
		
		// Up to getNumPaths paths are taken per graph, so the result can hold that many per
		// network plus the reference.
		int numPathLimit = params.getNumPaths();
		
		List<Path> bestPaths = Paths.getKBestPaths(g,numPathLimit);		
		
		for(Path p : bestPaths)
		{				
			Haplotype h = new Haplotype(p.getBases());
			
			// The list starts with the reference, so this drops paths that repeat it or an earlier
			// haplotype.
			if(novelHaplotypes.contains(h))
			{
				continue;				
			}
			
			Cigar pc = p.calculateCigar();
			
			
			if(pc.isEmpty())
			{
				throw new IllegalStateException(" Cigar = "+pc
						+ " with reference length "
						+ pc.getReferenceLength()
						+ " but expecting reference length of "
						+ alignedRefHaplotype.getCigar()
								.getReferenceLength());				
			}

			
			
			// Paths whose cigar spans fewer than 60 reference bases, or that the divergence check
			// rejects, are skipped rather than failing the call.
			if (Utils.pathIsTooDivergentFromReference(pc)
					|| pc.getReferenceLength() < 60 )
			{
				//TODO:what to do here? maybe try assemble with different kmer(param)?
				continue;

			}
			// A kept path must span exactly the reference haplotype's reference length; any other
			// length stops the whole assembly.
			if (pc.getReferenceLength() != alignedRefHaplotype.getCigar().getReferenceLength()) 
			{
				throw new IllegalStateException(" Cigar = "+pc
						+ " with reference length "
						+ pc.getReferenceLength()
						+ " but expecting reference length of "
						+ alignedRefHaplotype.getCigar()
								.getReferenceLength());
				}
			h.setCigar(pc);	
			
			
			// Growing and left-aligning can change the bases and cigar, so the length test and the
			// duplicate test both run again below.
			h=Haplotype.growHaplotype(h, alignmentOffsetHapwrtRef, refBases);
			
			Cigar leftAlignedCigar = Haplotype.alignToTheLeft(Utils.resolveCigar(h.getCigar()), refBases, h.getBases(), alignmentOffsetHapwrtRef, 0);
			
					if(leftAlignedCigar.getReferenceLength() != alignedRefHaplotype.getCigar().getReferenceLength()){
						continue;
					}

				if(novelHaplotypes.contains(h))
				{
					continue;				
				}
				h.setAlignmentStartHapwrtRef(alignmentOffsetHapwrtRef);
				h.setCigar(leftAlignedCigar);
							
				
				novelHaplotypes.add(h);
			
		}
		
		
		}
				

				
				
		return novelHaplotypes;
	
	}

	
	

	private void makeNetwork(List<SAMRecord> reads, Haplotype haplotype,
			int maxReadLength){
		
		networks.clear();
		
		// k starts just under the longest read length minus the overlap. With reads of 150, an
		// overlap of 10, a minimum of 25 and a step of 10, k runs 139, 129 and so on down to 29.
		int startkmerLength = maxReadLength-(params.getOverlapSequenceKMer())-1;
		
		int minKmer = params.getMinAllowedMer();
		
		// The while returns on its first test, acting as an if: no graph is built when the
		// starting k is below the minimum.
		while( startkmerLength < params.getMinAllowedMer())
			return;
		
		int kmerSize = params.getKmerStepSize();
		
		// getKmerStepSize must be positive for this loop to end.
		for(int i=startkmerLength;i>=minKmer;i=i-kmerSize){
			
			ReadNetwork g =	
			constructFromSequences(reads,i,haplotype,refBases);
			
			if(g!=null)
			{

			prune(g,params.getPruningLevel());
			trimPathsforReference(g);
			mergeNodes(g);
			
			// Networks without a reference source after trimming and merging are skipped; the rest
			// must pass validation or the call fails.
			if(g.getReferenceSourceNode()!=null)
			{
			
			validateRefNetwork(g,haplotype);
			}
			else continue;
			
			if(g.getReferenceSourceNode()!=null)
			networks.add(g);
			
		}
			
		}
	}
	
	
	private void validateRefNetwork(ReadNetwork readNetwork, Haplotype h) {
	
		
	if(readNetwork.getReferenceSourceNode()==null){
		throw new IllegalStateException("All reference networks  must have a source node.");
	}
	
	if(readNetwork.getReferenceSinkNode()==null){
		throw new IllegalStateException("All reference networks must have a reference sink node.");
	}
	
	
			
	// The reference path from source to sink must spell out refBases exactly; otherwise the
	// exception reports both sequences.
	if (!Arrays.equals(
				readNetwork
						.getReferenceBytes(
								readNetwork.getReferenceSourceNode(),
								readNetwork
								.getReferenceSinkNode(), true,
								true), refBases))
			throw new IllegalStateException(
					"Mismatch between the reference haplotype and the assembled  path. "+ "network = " 
					+ new String(readNetwork
							.getReferenceBytes(
									readNetwork.getReferenceSourceNode(),
									readNetwork
									.getReferenceSinkNode(), true,
									true))+
							" haplotype = " + h.toString());
	
}

	private void mergeNodes(ReadNetwork g) {
		
		boolean done = false;
		
		// Each merge changes the edge set, so the scan breaks out and restarts until a full pass
		// finds no pair to merge.
		while(!done)
		{
			done = true;
			
			for(Edge e : g.edgeSet())
			{
				Node t = g.getEdgeTarget(e);
				
				Node s = g.getEdgeSource(e);
				
				if(t.equals(s)) continue;
				
				// An edge qualifies when it is the only link out of s and into t, neither node
				// branches on its outer side, and both nodes agree on being reference.
				if(g.outDegreeOf(s) == 1 && g.inDegreeOf(t) ==1
						&& g.inDegreeOf(s) <=1 && g.outDegreeOf(t)<=1		
						&& g.isReference(s) == g.isReference(t)
						){					
					
					
					Set<Edge> _out = g.outgoingEdgesOf(t);
					Set<Edge> _in = g.incomingEdgesOf(s);
					
					
					if(_in.size() == 1 && _out.size() == 1){
						
						// When s has a predecessor and t a successor, each of their edges gains
						// half the merged edge's multiplicity by integer division, so 5 adds 2 to
						// each; with only one neighbour, that edge gains the multiplicity minus 1.
						_in.iterator().next().setMultiplicity(_in.iterator().next().getMultiplicity()
								+e.getMultiplicity()/2);
						
						_out.iterator().next().setMultiplicity(_out.iterator().next().getMultiplicity()
								+e.getMultiplicity()/2);
						
						
						
					}else if(_in.size() == 1){
						
						_in.iterator().next().setMultiplicity(_in.iterator().next().getMultiplicity()
								+(e.getMultiplicity()-1));
					}else if(_out.size() == 1){
						
						_out.iterator().next().setMultiplicity(_out.iterator().next().getMultiplicity()
								+(e.getMultiplicity()-1));
					}
					
					
					// The merged node's sequence is s's sequence followed by t's suffix, and it
					// keeps t's kmer.
					Node v = new Node(ArrayUtils.addAll(s.getSequence() , t.getSuffix()),t.kmer);
					
					g.addVertex(v);
					
					for(Edge out : _out){
						
						Node end = g.getEdgeTarget(out);
						
						// The new edges copy the already adjusted multiplicities.
						Edge e1 = new Edge(out.isRef(),out.getMultiplicity());
						
						g.addEdge(v, end,e1);
						
					}
					
					for(Edge in : _in){
						
						Node start = g.getEdgeSource(in);
						
						Edge e1 = new Edge(in.isRef(),in.getMultiplicity());
						
						g.addEdge(start, v,e1);
						
					}
					
					g.removeVertex(s);
					g.removeVertex(t);
					
					done = false;
					
					break;
					
				}
				
			}
			
		}
		
	}

	
	
	private void trimPathsforReference(ReadNetwork g) {
		
			if(g.getReferenceSourceNode()==null ||
					g.getReferenceSinkNode()==null){
				return;
			}
			
			Set<Edge> edges =new HashSet<Edge>();
			
			// Walks backward from the reference source. Each non-reference edge is removed and the
			// edges into its source are queued, while reference edges are only dequeued, so the
			// walk stops at the reference path.
			edges.addAll(g.incomingEdgesOf(g.getReferenceSourceNode()));
			
			while(!edges.isEmpty()){
				Edge e = edges.iterator().next();
				
				if(!e.isRef()){
					edges.addAll(g.incomingEdgesOf(g.getEdgeSource(e)));					
					g.removeEdge(e);
				}
				
				edges.remove(e);
				
			}
			
			
			// The same walk runs forward from the reference sink.
			edges.addAll(g.outgoingEdgesOf(g.getReferenceSinkNode()));
			
			
			
			while(!edges.isEmpty()){
				Edge e = edges.iterator().next();
							
				if(!e.isRef()){
	
					edges.addAll(g.outgoingEdgesOf(g.getEdgeTarget(e)));
					g.removeEdge(e);
				}
				
				edges.remove(e);
			}
			
			
			// Nodes left with no edges are removed.
			List<Node> danglingNodes=new ArrayList<Node>();
			
			for(Node v : g.vertexSet()){			
				if(g.inDegreeOf(v)==0 && g.outDegreeOf(v)==0){
					danglingNodes.add(v);
				}				
			}
			
			g.removeAllVertices(danglingNodes);
		
	}
	
	private void prune(ReadNetwork g, int pruningLead) {
	
		List<Edge> toTrim = new ArrayList<Edge>();
		
		for(Edge e : g.edgeSet())
		{
			// Non-reference edges seen at most pruningLead times are dropped, so with a level of 1
			// an edge seen once goes and one seen twice stays; reference edges always stay.
			if(e.getMultiplicity() <= pruningLead && ! e.isRef() )
			{
				toTrim.add(e);
	
			}
			
		}
		
		g.removeAllEdges(toTrim);
		
		List<Node> danglingNodes=new ArrayList<Node>();
		
		for(Node v : g.vertexSet()){
					
			if(g.inDegreeOf(v)==0 && g.outDegreeOf(v)==0){
				danglingNodes.add(v);
			}
			
		}
		
		g.removeAllVertices(danglingNodes);
		
	}

	/**
	 * Builds a read network from the k-mers of the reference bases and of the reads,
	 * skipping read k-mers that contain a base below the minimum quality.
	 * Returns null if the reference k-mers cannot be added.
	 */
	private ReadNetwork constructFromSequences(List<SAMRecord> reads,
			int kmerLength,Haplotype refHaplotype,byte[] refbases) {
		

		ReadNetwork readNetwork = new ReadNetwork();

		int overlapSequenceLength = params.getOverlapSequenceKMer();
		
		byte minBaseQuality = params.getMinQuality();

		byte[] refBases = refbases;

		// Reference k-mers are added only when refBases holds at least kmerLength plus the overlap
		// length; otherwise only read k-mers, added as non-reference, go in.
		if(refBases.length>=kmerLength+overlapSequenceLength)
		{
			int totalKmers = refBases.length-kmerLength+1;

			// Each step links a k-mer to the one starting a base later. With 10 reference bases
			// and k of 4 there are 7 k-mers and 6 links, the last ending at base index 9.
			for( int i=0; i < totalKmers-1;i++){
				boolean isGood2Go = readNetwork.addKmers(
						Arrays.copyOfRange(refBases, i, i+kmerLength),
						Arrays.copyOfRange(refBases, i+1, i+1+kmerLength), true);
				
				if(!isGood2Go)
					return null;
				
			}
		}

		
		for (SAMRecord read : reads) {

			byte[] readBases = read.getReadBases();

			byte[] baseQuals = read.getBaseQualities();

			// Reads no longer than kmerLength plus the overlap add nothing.
			if(readBases.length<=kmerLength+overlapSequenceLength)
			{
				continue;
			}

			int totalKmers = readBases.length-kmerLength+1;

			for(int offset=0;offset<totalKmers-1;offset++)
			{
				boolean skip=false;
				// Checks the k+1 bases covered by both k-mers, so k of 4 at offset 0 checks
				// indices 0 to 4.
				for(int i=offset;i<offset+kmerLength+1;i++)
				{
					if(baseQuals[i]<minBaseQuality)
					{
						skip=true;
						break;
					}

				}
				if(skip)
				{
					continue;
				}

				byte[] kmer1=Arrays.copyOfRange(readBases, offset, offset+kmerLength);
				byte[] kmer2=Arrays.copyOfRange(readBases, offset+1, offset+1+kmerLength);

				// count is fixed at 1, so each pair is added once.
				int count=1;
				for(int i=0;i<count;i++)
				{
					readNetwork.addKmers(kmer1,kmer2,false);
				}

			}
		}
		
		return readNetwork;
	}

	
	public static void main(String[] args) {
		
	
	}

}
