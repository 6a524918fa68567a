/*
 * Reads a tab-separated file of regions into DesignRegion objects one line at a time. Only the
 * AMPLICON type is parsed; for any other type no region is produced. The constructor reads the
 * first line at once, so current always holds the next region to return. next returns that region
 * and reads ahead, and hasNext reports whether one is pending. When reading ahead on the same
 * chromosome, the previous region's getIntersect stores split bounds in it, and the returned
 * length becomes the new region's overlapsNext.
 */
package com.telvizo.variants.Algorithms.suresnp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import com.telvizo.variants.Algorithms.suresnp.Region.RegionType;

public class RegionsParser {
	
	
	private String file=null;
	private BufferedReader reader;
	private DesignRegion current=null;
	private HashMap<String, Integer> headerMap=new LinkedHashMap<String,Integer>();
	private int num_clusters=0;
	private int linesRead=0;
	private RegionType regionType=RegionType.GENERIC;
	// Reads tab-separated region lines: chromosome, start, end.


	public RegionsParser(String file,RegionType regionType) throws Exception
	{
		this.file=file;
		this. regionType=regionType;
		this.reader =new BufferedReader(new FileReader(new File(file)));
		headerMap=new LinkedHashMap<String,Integer>();
		// An empty file or a malformed first line makes parseFirst throw, so construction fails.
		this.current=parseFirst();

	}


	public void Close() throws IOException
	{
		this.reader.close();
	}


	/**
	 * Reads the next unread line, maps each column name in upper case to its index, and overwrites
	 * earlier entries that have the same name.
	 */
	public void parseHeader() throws IOException
	{
		
			String str[]= reader.readLine().split("\t");
			for(int i=0;i<str.length;i++)
			{
				headerMap.put(str[i].toUpperCase(), i);
			}
			this.linesRead++;
			return;

		
		
	}

	public boolean hasNext()
	{
		return this.current!=null;

	}

	/**
	 * End of file or any malformed line makes read return false, which clears current and quietly
	 * ends iteration after the region returned here.
	 */
	public DesignRegion next() throws Exception
	{
		DesignRegion cur=current;
		if(!read())
		{
			this.current=null;
		}
		return cur;

	}

	public boolean read() throws Exception
	{

		
		boolean ret=false;
		try
		{
			switch(this.regionType)
			{
			case AMPLICON:
				ret =readAmplicons();
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			ret=false;
		}
		return ret;
	}
	private boolean readAmplicons() throws Exception
	{
	
		DesignRegion nr=null;
		try {

			DesignRegion prev=current;
			String[] line=reader.readLine().split("\t");
		
			String chr=line[0];
			int start=Integer.parseInt(line[1]);
			int end=Integer.parseInt(line[2]);			

			nr = new DesignRegion(this.regionType,chr,start,end);
			if(chr.equalsIgnoreCase(prev.getChr()))
			{
				// For a previous region 100-200 and a new one at 150-300, the previous region gets
				// split 150..200 and the new one gets overlapsNext 50.
				int intersect=prev.getIntersect(nr);
				current=nr;
				current.setOverlapsNext( intersect);
				this.linesRead++;
			}
			else
			{
				// On a new chromosome, overlapsNext stays 0.
				current=nr;	
				current.setSplit(false);
			}
		} catch (Exception e) {
			return false;
		}

		return true;

	}
	
	
	private DesignRegion parseFirst() throws Exception
	{
		DesignRegion nr=null;

		switch(this.regionType)
		{
		case AMPLICON:
			try {
				String[] line=reader.readLine().split("\t");
				String chr=line[0];
				
				int	start=Integer.parseInt(line[1]);
				int	end=Integer.parseInt(line[2]);
				nr = new DesignRegion(this.regionType,chr,start,end);
				this.linesRead++;
			} catch (Exception e) {
				throw e;
			}
			break;
		default:
			break;
		}
		return nr;
	}


	public static void main(String[] args) {

		String file="C://Users//exampleuser//all.probe.bed";	
		List<DesignRegion> regions=new ArrayList<DesignRegion>();
		RegionsParser parser=null;
		try {
			parser=new RegionsParser(file,RegionType.AMPLICON);
			while(parser.hasNext())
			{
				DesignRegion r=parser.next();
				regions.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(parser!=null)
			{
				System.out.println("read lines" +parser.linesRead);
			}
		}

		System.out.println("done");

	}

}
