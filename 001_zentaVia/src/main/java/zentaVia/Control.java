/*
 * Benchmarks relevance-feedback plugins against a fixed topic set. It loads the topics and their
 * judged documents, can read every judged document into a cache first, and then runs each jar in
 * ./plugins in turn. For each topic the plugin gets all judged documents at once through first().
 * After each next(), it is told the judged relevant segments of the document it just picked before
 * it picks another. The rankings are scored as a recall-precision curve over 100 levels, averaged
 * across topics. They are written to ./results as TREC, INEX offset, XML and result files named
 * after the jar.
 */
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
import java.util.Map.Entry;

import rf.RFInterface;

public class Control
{
    /**
     * Maps a document id to its file text. Only Precache fills it, so with -nocache every lookup
     * misses and RunTest reads the file itself.
     */
    private Map<Integer, String> documentCache = new HashMap<Integer, String>();
    /**
     * Number of recall levels, spaced 1/100 apart from 0.01 to 1.0.
     */
    private static final int RECALL_POINTS = 100;

    /**
     * Decodes ./collection/<id>.xml as UTF-8 one char at a time, so offsets inside the returned
     * text count UTF-16 chars. A missing file throws FileNotFoundException.
     */
    public static String ReadDocument(Integer id) throws FileNotFoundException, IOException
    {
        StringBuffer buffer = new StringBuffer();
        File handle = new File("./collection/" + id.toString() + ".xml");
        FileInputStream stream = new FileInputStream(handle);
        InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
        Reader in = new BufferedReader(isr);
        int ch;
        while ((ch = in.read()) > -1)
            buffer.append((char)ch);
        in.close();
        return buffer.toString();
    }

    /**
     * Runs one plugin jar over every topic that has qrels. It builds four output texts and a
     * summed recall-precision curve, then writes a file only for each output that got content.
     */
    private void RunTest(TopicList topics, String jarpath) throws Exception
    {
        System.out.println("Executing run (" + jarpath + ")");

        // Load the jar...
        URL jarUrl = new File(jarpath).toURI().toURL();
        URLClassLoader cl = new URLClassLoader(new URL[] { jarUrl });

        // Create the RelevanceFeedback object
        Class<?> rfClass = cl.loadClass("rf.RelevanceFeedback");
        // The jar must hold rf.RelevanceFeedback with a no-argument constructor that implements
        // RFInterface. One instance is reused for all topics, and first() starts each topic.
        RFInterface rfModule = (RFInterface)rfClass.newInstance();

        String TRECrun = "";
        String INEXrun = "";
        String TRECrun_noRF = "";
        String XMLrun = "";
        // Holds, for each recall level, the sum of precision over the scored topics; it is divided
        // by recallTopics when written.
        double[] recallPrecision = new double[RECALL_POINTS];
        double[] currentRecallPrecision = new double[RECALL_POINTS];
        for (int i = 0; i < RECALL_POINTS; i++)
        {
            recallPrecision[i] = 0;
        }
        int recallTopics = 0;

        // Strips the directory and the extension, e.g. ./plugins/demo.jar gives demo. That name
        // labels every output line and file.
        String jarName = jarpath.substring(jarpath.lastIndexOf("/") + 1);
        jarName = jarName.substring(0, jarName.lastIndexOf("."));

        // Foreach topic...
        Iterator<Entry<Integer, Topic>> topicIterator = topics.topics.entrySet().iterator();
        while(topicIterator.hasNext())
        {
            Entry<Integer, Topic> pair = topicIterator.next();

            Topic topic = pair.getValue();
            Integer numDocuments = topic.qrels.size();
            int[] ranking = new int[numDocuments];
            String[] rankingFOL = new String[numDocuments];
            String[] rankingXML = new String[numDocuments];
            int[] rankingRelevant = new int[numDocuments];
            int[] rankingTotal = new int[numDocuments];

            // Prepare the list of documents to detect the relevant text in
            String[] documentList = new String[numDocuments];

            // Topics without qrels are skipped and do not count toward recallTopics.
            if (numDocuments == 0)
                continue;

            for (int i = 0; i < numDocuments; i++)
            {
                QRels qrel = topic.qrels.get(i);
                // documentList follows the order of topic.qrels, which ReadQRels shuffled, so the
                // indices the plugin returns are used as indices into topic.qrels.
                documentList[i] = documentCache.get(qrel.documentId);
                if (documentList[i] == null)
                    documentList[i] = ReadDocument(qrel.documentId);
            }

            // Grab the first document
            Integer[] withoutFeedback = rfModule.first(documentList, topic.title);
            ranking[0] = rfModule.next();
            rankingFOL[0] = rfModule.getFOL();
            rankingXML[0] = rfModule.getXPath();

            for (int i = 1; i < numDocuments; i++)
            {
                // Feedback for the document picked last: each judged segment is passed as a start
                // offset and an end offset (offset + length) before the next document is asked
                // for, so every pick sees the judgements of all earlier picks. A document with no
                // segments sends nothing.
                QRels qrel = topic.qrels.get(ranking[i - 1]);
                Iterator<Integer[]> qrelIterator = qrel.segments.iterator();
                while (qrelIterator.hasNext())
                {
                    Integer[] segment = qrelIterator.next();
                    Integer offset = segment[0];
                    Integer length = segment[1];
                    rfModule.relevant(offset, offset + length, "", "");
                }
                ranking[i] = rfModule.next();
                rankingFOL[i] = rfModule.getFOL();
                rankingXML[i] = rfModule.getXPath();
            }

            // Generate relevant set
            int relevantReturned = 0;
            int totalReturned = 0;
            // rankingRelevant[k] ends as k+1, and rankingTotal[k] as the rank of the (k+1)th
            // relevant document. With relevant documents at ranks 1 and 3, they hold {1,2} and
            // {1,3}.
            for (int i = 0; i < numDocuments; i++)
            {
                if (topic.qrels.get(ranking[i]).segments.size() > 0)
                    relevantReturned++;
                totalReturned++;
                if (topic.qrels.get(ranking[i]).segments.size() > 0)
                {
                    rankingRelevant[relevantReturned - 1] = relevantReturned;
                    rankingTotal[relevantReturned - 1] = totalReturned;
                }
            }

            //Calculate recall-precision
            int currentRecallClass = 0;
            currentRecallPrecision = new double[RECALL_POINTS];
            // Maps precision onto the 100 levels: each relevant document's precision fills every
            // level not yet filled up to its recall. With 4 relevant documents at ranks 1, 3, 4
            // and 8, levels 0.01–0.25 get 1.0, 0.26–0.50 get 2/3, 0.51–0.75 get 3/4 and 0.76–1.0
            // get 4/8. A topic with no relevant documents adds zeros but still counts.
            for (int i = 0; i < relevantReturned; i++)
            {
                double currentRecallPoint = (double)(i + 1) / relevantReturned;
                double currentRecallClassPoint = (double)(currentRecallClass + 1) / RECALL_POINTS;
                while (currentRecallClassPoint <= currentRecallPoint)
                {
                    currentRecallPrecision[currentRecallClass] = (double)rankingRelevant[i] / rankingTotal[i];
                    currentRecallClass++;
                    currentRecallClassPoint = (double)(currentRecallClass + 1) / RECALL_POINTS;
                }
            }
            for (int i = 0; i < RECALL_POINTS; i++)
            {
                recallPrecision[i] += currentRecallPrecision[i];
            }
            recallTopics++;

            // Generate TREC data
            for (int i = 0; i < numDocuments; i++)
            {
                // Each line holds the topic, Q0, the document id, the rank from 1 and a score of
                // numDocuments - i, so with 5 documents the scores run from 5 down to 1.
                int documentId = topic.qrels.get(ranking[i]).documentId;
                TRECrun = TRECrun.concat(topic.id.toString() + " ");
                TRECrun = TRECrun.concat("Q0 ");
                TRECrun = TRECrun.concat(documentId + " ");
                TRECrun = TRECrun.concat((i + 1) + " ");
                TRECrun = TRECrun.concat((numDocuments - i) + " ");
                TRECrun = TRECrun.concat(jarName + "\n");

                // Same layout, for the pre-feedback ranking from first().
                documentId = topic.qrels.get(withoutFeedback[i]).documentId;
                TRECrun_noRF = TRECrun_noRF.concat(topic.id.toString() + " ");
                TRECrun_noRF = TRECrun_noRF.concat("Q0 ");
                TRECrun_noRF = TRECrun_noRF.concat(documentId + " ");
                TRECrun_noRF = TRECrun_noRF.concat((i + 1) + " ");
                TRECrun_noRF = TRECrun_noRF.concat((numDocuments - i) + " ");
                TRECrun_noRF = TRECrun_noRF.concat(jarName + "\n");
            }

            // Validate FOL
            boolean FOLvalid = true;
            for (int i = 0; i < numDocuments; i++)
            {
                // A position is valid only as digits:digits with 0 <= offset < totalSize, length
                // >= 1 and offset + length <= totalSize, so 490:20 fails for a 500-char document.
                // One failure invalidates the whole topic.
                if (!rankingFOL[i].matches("^[0-9]+:[0-9]+$"))
                {
                    FOLvalid = false;
                    continue;
                }
                Integer offset = Integer.parseInt(rankingFOL[i].split(":")[0]);
                Integer length = Integer.parseInt(rankingFOL[i].split(":")[1]);
                if (offset < 0 || offset >= topic.qrels.get(ranking[i]).totalSize)
                    FOLvalid = false;
                if (length < 1 || length + offset > topic.qrels.get(ranking[i]).totalSize)
                    FOLvalid = false;
            }

            // Generate INEX data
            for (int i = 0; i < numDocuments; i++)
            {
                int documentId = topic.qrels.get(ranking[i]).documentId;
                INEXrun = INEXrun.concat(topic.id.toString() + " ");
                INEXrun = INEXrun.concat("Q0 ");
                INEXrun = INEXrun.concat(documentId + " ");
                INEXrun = INEXrun.concat((i + 1) + " ");
                INEXrun = INEXrun.concat("0.0 ");
                INEXrun = INEXrun.concat(jarName + " ");
                // When the topic's FOL check failed, every line falls back to the whole document:
                // offset 0 and length totalSize.
                if (FOLvalid == true)
                {
                    INEXrun = INEXrun.concat(rankingFOL[i].split(":")[0] + " ");
                    INEXrun = INEXrun.concat(rankingFOL[i].split(":")[1] + "\n");
                }
                else
                {
                    INEXrun = INEXrun.concat("0 ");
                    INEXrun = INEXrun.concat(topic.qrels.get(ranking[i]).totalSize.toString() + "\n");
                }
            }

            // Validate XPath
            boolean XMLvalid = true;
            for (int i = 0; i < numDocuments; i++)
            {
                // Every path must start with /article; otherwise the whole topic is left out of
                // the XML run.
                if (!rankingXML[i].matches("^/article.*"))
                {
                    XMLvalid = false;
                }
            }
            if (XMLvalid == true)
            {
                XMLrun = XMLrun.concat("<topic topic-id=\"" + topic.id.toString() + "\">\n");
                for (int i = 0; i < numDocuments; i++)
                {
                    int documentId = topic.qrels.get(ranking[i]).documentId;
                    XMLrun = XMLrun.concat("<result>\n");
                    XMLrun = XMLrun.concat("<file>" + documentId + "</file>\n");
                    XMLrun = XMLrun.concat("<path>" + rankingXML[i] + "</path>\n");
                    XMLrun = XMLrun.concat("<rsv>0.00</rsv>\n");
                    XMLrun = XMLrun.concat("</result>\n");
                }
                XMLrun = XMLrun.concat("</topic>\n");
            }
        }

        // Output TREC data
        if (TRECrun != "")
        {
            // Each output file is overwritten for each jar, and ./results must already exist.
            BufferedWriter TRECfile = new BufferedWriter(new FileWriter("./results/" + jarName + ".trec"));
            TRECfile.write(TRECrun);
            TRECfile.close();
        }

        // Output TREC data
        if (TRECrun_noRF != "")
        {
            BufferedWriter TRECfile = new BufferedWriter(new FileWriter("./results/" + jarName + "(NoFeedback).trec"));
            TRECfile.write(TRECrun_noRF);
            TRECfile.close();
        }

        // Output INEX data
        if (INEXrun != "")
        {
            BufferedWriter INEXfile = new BufferedWriter(new FileWriter("./results/" + jarName + ".inex"));
            INEXfile.write(INEXrun);
            INEXfile.close();
        }

        // Output XML data
        if (XMLrun != "")
        {
            BufferedWriter XMLfile = new BufferedWriter(new FileWriter("./results/" + jarName + ".xml"));
            // A fixed submission header wraps the per-topic blocks collected in XMLrun.
            XMLfile.write("<inex-submission run-id=\"" + jarName + "\" ");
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

        // Output result data
        if (recallTopics > 0)
        {
            BufferedWriter RESULTfile = new BufferedWriter(new FileWriter("./results/" + jarName + ".result"));
            RESULTfile.write("Recall\tPrecision\n");
            for (int i = 0; i < RECALL_POINTS; i++)
            {
                // Each row holds a recall level and the mean precision over recallTopics.
                RESULTfile.write((double)(i + 1) / RECALL_POINTS + "\t");
                RESULTfile.write(recallPrecision[i] / recallTopics + "\n");
            }
            RESULTfile.close();
        }
        // Releases the jar's loader once all output for this run is written.
        cl.close();
    }

    /**
     * Reads each judged document once into documentCache and prints a dot per topic. Any read
     * failure prints the stack trace and ends the process with status 1.
     */
    private void Precache(TopicList topics)
    {
        // Foreach topic...
        Iterator<Entry<Integer, Topic>> topicIterator = topics.topics.entrySet().iterator();
        System.out.println("Precaching");
        while(topicIterator.hasNext()) {

            Entry<Integer, Topic> pair = topicIterator.next();
            Topic topic = pair.getValue();
            System.out.print(".");

            for (int i = 0; i < topic.qrels.size(); i++)
            {
                QRels qrel = topic.qrels.get(i);
                try
                {
                    if (documentCache.get(qrel.documentId) == null)
                        documentCache.put(qrel.documentId, ReadDocument(qrel.documentId));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        System.out.println();
    }

    /**
     * Topics must be loaded before qrels, because ReadQRels attaches judgements only to topics
     * already in the list. Each .jar in ./plugins, in any letter case, runs in the order the
     * directory listing returns.
     */
    public Control(boolean nocache) throws Exception
    {
        // Read in all the topics
        TopicList topics = new TopicList("topics.xml");
        QRels.ReadQRels("topics.qrels", topics);

        // Pre-cache all the documents we're likely to need
        if (nocache == false)
            Precache(topics);

        // Foreach jar file in the plugins folder that we find
        File pluginsDir = new File("./plugins");
        String[] pluginsDirList = pluginsDir.list();
        for (int i = 0; i < pluginsDirList.length; i++)
        {
            if (pluginsDirList[i].toLowerCase().endsWith(".jar"))
            {
                RunTest(topics, "./plugins/" + pluginsDirList[i]);
            }
        }
    }

    /**
     * -nocache anywhere in the arguments skips precaching; other arguments are ignored.
     */
    public static void main(String[] args) throws Exception
    {
        boolean nocache = false;

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-nocache"))
                nocache = true;
        }
        new Control(nocache);
    }
}
