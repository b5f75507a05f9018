package zentaVia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rf.RFInterface;

public class Control
{
	private static final int RECALL_POINTS = 100;
	
	// The document cache
	private Map<Integer,String> documentCache = new HashMap<Integer,String>();
	
	//
	// Reads a document
	//
	public static String ReadDocument(Integer id) throws FileNotFoundException,IOException
	{
		StringBuffer buffer = new StringBuffer();

		// Documents are expected as ./collection/<id>.xml relative to the working directory.
		File handle = new File("./collection/"+id.toString()+".xml");

		FileInputStream stream = new FileInputStream(handle);
		InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
		Reader in = new BufferedReader(isr);
		int ch;
		// Reads char by char through the buffered UTF-8 reader; read() returns -1 only at end of
		// stream.
		while ((ch = in.read()) > -1) {
			buffer.append((char)ch);
		}
		in.close();
		
		return buffer.toString(); 
	}
	
	//
	// Runs the test for a certain JAR
	//
	private void RunTest(TopicList topics,String jarpath) throws Exception
	{
		System.out.println("Executing run ("+jarpath+")"); 
		
		// Build an instance of the RF class
		URL jarUrl = new File(jarpath).toURI().toURL();
		URLClassLoader cl = new URLClassLoader (new URL [] {jarUrl});
		// The plugin JAR must contain rf.RelevanceFeedback with a public no-argument constructor
		// implementing RFInterface.
		Class<?> rfClass = cl.loadClass("rf.RelevanceFeedback");
		RFInterface rfModule = (RFInterface)rfClass.newInstance();
		
		// The different runs
		String TRECrun = "";					// TREC file
		String INEXrun = "";					// INEX file
		String TRECrun_noRF = "";				// TREC file (without relevance feedback)
		String XMLrun = "";						// XML file
		double recallPrecision[] = new double[RECALL_POINTS];	// For precision-recall values
		double currentRecallPrecision[] = new double[RECALL_POINTS];	// For precision-recall values of single topic

		// Initialize the recall-precision values
		for(int i=0; i<RECALL_POINTS; i++)
			recallPrecision[i] = 0;
		int recallTopics = 0;

		// Get the name of the JAR we are using
		String jarName = jarpath.substring(jarpath.lastIndexOf("/")+1);
		// Drops the extension; a name with no dot makes lastIndexOf return -1 and substring
		// throws.
		jarName = jarName.substring(0,jarName.lastIndexOf("."));
		
		// Go through all the topics
		Iterator<Map.Entry<Integer,Topic>> topicIterator = topics.topics.entrySet().iterator();
		while(topicIterator.hasNext())
		{
			Map.Entry<Integer,Topic> pair = topicIterator.next();
			Topic topic = pair.getValue();
			Integer numDocuments = topic.qrels.size();
			int ranking[] = new int[numDocuments];
			String rankingFOL[] = new String[numDocuments];
			String rankingXML[] = new String[numDocuments];
			int rankingRelevant[] = new int[numDocuments];
			int rankingTotal[] = new int[numDocuments];
			
			// The topic has no judgments
			if(numDocuments == 0)
				continue;
			
			// Build an array with the current documents
			String[] documentList = new String[numDocuments];
			for(int i=0; i<numDocuments; i++)
			{
				// Get the QRel
				QRels qrel = topic.qrels.get(i);
				
				// Get the document from the cache or read it from disk
				documentList[i] = documentCache.get(qrel.documentId);
				// With -nocache the cache stays empty, so every document is read from disk on each
				// run.
				if(documentList[i] == null)
					documentList[i] = ReadDocument(qrel.documentId);
			}
			
			// Add the documents to the RF module
			Integer[] withoutFeedback = rfModule.first(documentList,topic.title);
			
			// Get the first suggestion
			ranking[0] = rfModule.next();
			rankingFOL[0] = rfModule.getFOL();
			rankingXML[0] = rfModule.getXPath();

			// Go through the rest of the documents
			for(int i=1; i<numDocuments; i++)
			{
				// Get last document in the ranking
				QRels qrel = topic.qrels.get(ranking[i-1]);

				// Go through the segments of this document
				Iterator<Integer[]> qrelIterator = qrel.segments.iterator();
				while(qrelIterator.hasNext())
				{
					// Retrieve the segment
					Integer[] segment = qrelIterator.next();
					Integer offset = segment[0];
					Integer length = segment[1];

					// Tell the RF module
					rfModule.relevant(offset,offset+length,"","");
				}

				// Get the next document
				ranking[i] = rfModule.next();
				rankingFOL[i] = rfModule.getFOL();
				rankingXML[i] = rfModule.getXPath();
			}

			int relevantReturned = 0;
			int totalReturned = 0;
			
			// Calculate recall-precision values
			for(int i=0; i<numDocuments; i++)
			{
				// A judged document counts as relevant only when it has at least one relevant
				// segment.
				if(topic.qrels.get(ranking[i]).segments.size() > 0)
					relevantReturned++;
				totalReturned++;
				
				if(topic.qrels.get(ranking[i]).segments.size() > 0)
				{
					// Indexed by relevant-hit count, so entry j holds the rank at which the
					// (j+1)-th relevant document appeared; entries past relevantReturned stay zero
					// and are never read.
					rankingRelevant[relevantReturned-1] = relevantReturned;
					rankingTotal[relevantReturned-1] = totalReturned;
				}
			}
			
			// Calculate recall-precision values
			int currentRecallClass = 0;
			currentRecallPrecision = new double[RECALL_POINTS];
			// Each relevant hit at rank r is recall point (i+1)/relevantReturned; every recall
			// class at or below it gets that hit's precision. Example: 2 relevant docs found at
			// ranks 1 and 3 fill classes 1-50 with 1.0 and 51-100 with 2/3.
			for(int i=0;i<relevantReturned;i++)
			{
				// Calculate the current points in the recall precision curve
				double currentRecallPoint = (double)(i+1)/relevantReturned;
				// Class k stands for recall (k+1)/100, so the first class is 0.01 and the last is
				// 1.0; the inner loop stops at index 99 because the final recall point is exactly
				// 1.0.
				double currentRecallClassPoint = (double)(currentRecallClass+1)/RECALL_POINTS;
				
				// Interpolate
				while(currentRecallClassPoint<=currentRecallPoint)
				{
					// Fill in the line
					currentRecallPrecision[currentRecallClass] = (double)rankingRelevant[i]/rankingTotal[i];

					// Move on to the next recall class
					currentRecallClass++;
					currentRecallClassPoint = (double)(currentRecallClass+1)/RECALL_POINTS;
				}
			}
			
			// Add these values to the previous ones
			for(int i=0; i<RECALL_POINTS; i++)
				recallPrecision[i] += currentRecallPrecision[i];
			recallTopics++;
			
			// Add the results to the TREC file
			for(int i=0; i<numDocuments; i++)
			{
				int documentId = topic.qrels.get(ranking[i]).documentId;
				TRECrun = TRECrun.concat(topic.id.toString()+" ");
				TRECrun = TRECrun.concat("Q0 ");
				TRECrun = TRECrun.concat(documentId+" ");
				TRECrun = TRECrun.concat((i+1)+" ");
				// Score decreases with rank so ordering by score reproduces the ranking: with 5
				// documents the scores are 5,4,3,2,1.
				TRECrun = TRECrun.concat((numDocuments-i)+" ");
				TRECrun = TRECrun.concat(jarName+"\n");
				
				// Add the results without using relevance feedback
				documentId = topic.qrels.get(withoutFeedback[i]).documentId;
				TRECrun_noRF = TRECrun_noRF.concat(topic.id.toString()+" ");
				TRECrun_noRF = TRECrun_noRF.concat("Q0 ");
				TRECrun_noRF = TRECrun_noRF.concat(documentId+" ");
				TRECrun_noRF = TRECrun_noRF.concat((i+1)+" ");
				TRECrun_noRF = TRECrun_noRF.concat((numDocuments-i)+" ");
				TRECrun_noRF = TRECrun_noRF.concat(jarName+"\n");
			}
			
			// Add the results to the INEX file
			boolean FOLvalid = true;
			
			// Check if all FOL ranges are valid
			for(int i=0; i<numDocuments; i++)
			{
				// One malformed or out-of-range offset:length from any document makes the whole
				// topic fall back to full-document ranges.
				if(rankingFOL[i].matches("^[0-9]+:[0-9]+$") == false)
					FOLvalid = false;
				else
				{
					Integer offset = Integer.parseInt(rankingFOL[i].split(":")[0]);
					Integer length = Integer.parseInt(rankingFOL[i].split(":")[1]);
					
					// Offset must lie inside the document and offset+length must not pass
					// totalSize, e.g. size 100 allows 90:10 but not 90:11.
					if(offset<0 || offset>=(topic.qrels.get(ranking[i]).totalSize))
						FOLvalid = false;
					if(length<1 || (length+offset)>(topic.qrels.get(ranking[i]).totalSize))
						FOLvalid = false;
				}
			}
			
			// Add these results
			for(int i=0; i<numDocuments; i++)
			{
				int documentId = topic.qrels.get(ranking[i]).documentId;
				INEXrun = INEXrun.concat(topic.id.toString()+" ");
				INEXrun = INEXrun.concat("Q0 ");
				INEXrun = INEXrun.concat(documentId+" ");
				INEXrun = INEXrun.concat((i+1)+" ");
				INEXrun = INEXrun.concat("0.0 ");
				INEXrun = INEXrun.concat(jarName+" ");
				
				// If there are valid offsets use them
				if(FOLvalid)
				{
					INEXrun = INEXrun.concat(rankingFOL[i].split(":")[0]+" ");
					INEXrun = INEXrun.concat(rankingFOL[i].split(":")[1]+"\n");					
				}
				// If not, use the complete document
				else
				{
					INEXrun = INEXrun.concat("0 ");
					INEXrun = INEXrun.concat(topic.qrels.get(ranking[i]).totalSize.toString()+"\n");
				}
			}
			
			// Build the XML file also
			boolean XMLvalid = true;
			
			// Check if all XPaths are valid
			for(int i=0; i<numDocuments; i++)
			{
				// Any XPath that does not start with /article drops this topic from the XML run.
				if(rankingXML[i].matches("^/article.*") == false)
					XMLvalid = false;
			}
			
			// Should we also attempt to build the XML file
			if(XMLvalid)
			{
				// Add the header
				XMLrun = XMLrun.concat("<topic topic-id=\""+topic.id.toString()+"\">\n");

				// Add the results
				for(int i=0; i<numDocuments; i++)
				{
					int documentId = topic.qrels.get(ranking[i]).documentId;
					XMLrun = XMLrun.concat("<result>\n");
					XMLrun = XMLrun.concat("<file>"+documentId+"</file>\n");
					XMLrun = XMLrun.concat("<path>"+rankingXML[i]+"</path>\n");
					XMLrun = XMLrun.concat("<rsv>0.00</rsv>\n");
					XMLrun = XMLrun.concat("</result>\n");
				}
				
				// Add the footer
				XMLrun = XMLrun.concat("</topic>\n");
			}
			
		}
		
		// Write the TREC file to disk
		if(TRECrun != "")
		{
			BufferedWriter TRECfile = new BufferedWriter(new FileWriter("./results/"+jarName+".trec"));
			TRECfile.write(TRECrun);
			TRECfile.close();
		}

		// Write the TREC file to disk (without feedback)
		if(TRECrun_noRF != "")
		{
			BufferedWriter TRECfile = new BufferedWriter(new FileWriter("./results/"+jarName+"(NoFeedback).trec"));
			TRECfile.write(TRECrun_noRF);
			TRECfile.close();
		}

		// Write the INEX file to disk
		if(INEXrun != "")
		{
			BufferedWriter INEXfile = new BufferedWriter(new FileWriter("./results/"+jarName+".inex"));
			INEXfile.write(INEXrun);
			INEXfile.close();
		}

		// Write the XML file to disk
		if(XMLrun != "")
		{
			BufferedWriter XMLfile = new BufferedWriter(new FileWriter("./results/"+jarName+".xml"));
			XMLfile.write("<inex-submission run-id=\""+jarName+"\" ");
			XMLfile.write("task=\"BestInContext\" query=\"automatic\" result-type=\"element\">\n");
			XMLfile.write("<topic-fields title=\"yes\" castitle=\"no\" description=\"no\" narrative=\"no\"/>\n");
			XMLfile.write("<description>BIC run using ER with BM25</description>\n");
			XMLfile.write("<collections>\n");
			XMLfile.write("<collection>wikipedia</collection>\n");
			XMLfile.write("</collections>\n");
			XMLfile.write(XMLrun);
			XMLfile.write("</inex-submission>\n");
			XMLfile.close();
		}

		// Write the recall-precision file to disk
		if(recallTopics > 0)
		{
			// Each line is a recall class and the precision averaged over topics that had
			// judgments.
			BufferedWriter RESULTfile = new BufferedWriter(new FileWriter("./results/"+jarName+".result"));
			RESULTfile.write("Recall\tPrecision\n");
			for(int i=0; i<RECALL_POINTS; i++)
			{
				RESULTfile.write(((double)(i+1)/RECALL_POINTS)+"\t");
				RESULTfile.write((recallPrecision[i]/recallTopics)+"\n");
			}
			RESULTfile.close();			
		}
		cl.close();
	}
	
	//
	// Caches documents in memory
	//
	private void Precache(TopicList topics)
	{
		// Dump documents to the cache
		Iterator<Map.Entry<Integer,Topic>> topicIterator = topics.topics.entrySet().iterator();

		System.out.println("Precaching");
		while(topicIterator.hasNext())
		{
			Map.Entry<Integer,Topic> pair = topicIterator.next();
			Topic topic = pair.getValue();
			System.out.print(".");

			for(int i=0; i<topic.qrels.size(); i++)
			{
				// Get the qrel
				QRels qrel = topic.qrels.get(i);

				// The document has not been precached yet
				try
				{
					if(documentCache.get(qrel.documentId) == null)
						documentCache.put(qrel.documentId,ReadDocument(qrel.documentId));
				}
				catch(IOException e)
				{
					// Something went wrong	
					e.printStackTrace();
					// Any unreadable document aborts the whole program before any plugin runs.
					System.exit(1);
				}


			}
		}
		System.out.println();
	}
	
	//
	// Handles the control of the whole process
	//
	public Control(boolean nocache) throws Exception
	{
		// Read in the topics
		TopicList topics = new TopicList("topics.xml");

		// Read in the qrels
		QRels.ReadQRels("topics.qrels",topics);
		
		// Cache documents or not
		if(nocache == false)
			Precache(topics);
		
		// Get all the plugins
		File pluginsDir = new File("./plugins");
		
		// Go through the plugin directory
        String[] pluginsDirList = pluginsDir.list();
        // list() returns null when ./plugins is missing or unreadable, which throws here.
        for(int i=0;i<pluginsDirList.length;i++)
        {
        	// Is it a Relevance Feedback module
        	if(pluginsDirList[i].toLowerCase().endsWith("rfm.jar"))
        	{
        		// Run the test for this particular module
        		RunTest(topics,"./plugins/"+pluginsDirList[i]);
        	}
        }
	}
	
	//
	// Main function
	//
	public static void main(String[] args) throws Exception
	{
		// Parse the command-line arguments
		boolean nocache = false;
		for(int i=0;i<args.length; i++)
		{
			// Check if all the documents should be memory-cached
			if(args[i].equals("-nocache"))
				nocache = true;
		}
		
		// Start constructing things
		new Control(nocache);
	}
}
