/*
 * Parses the space-separated judgements file into QRels records, one per judged document of a
 * topic. Each record holds the document id, its amount of relevant text, its total size and a list
 * of offset:length segments. Records are added to their topic's list, which is reshuffled after
 * every addition.
 */
package zentaVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QRels
{
    public Integer documentId;
    public Integer relevantText;
    public Integer totalSize;
    public List<Integer[]> segments;

    public static void ReadQRels(String filename, TopicList topics) throws Exception
    {
        File handle = new File(filename);
        FileInputStream stream = new FileInputStream(handle);
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        while (true)
        {
            // Grab the line
            String currentLine = in.readLine();
            if (currentLine == null)
                break;
            String[] fields = currentLine.split(" ");

            // Parse the line
            int pos = 6;

            // Fields 0, 2, 3 and 4 are the topic, the document, the relevant amount and the total
            // size; segments start at field 6.
            Integer topicId = Integer.parseInt(fields[0]);
            Integer documentId = Integer.parseInt(fields[2]);
            Integer relevantText = Integer.parseInt(fields[3]);
            Integer totalSize = Integer.parseInt(fields[4]);
            QRels qrels = new QRels(documentId, relevantText, totalSize);
            // Segments are read until their lengths cover relevantText: 30 with 10:20 50:10
            // consumes both. The record keeps the original relevantText.
            while (relevantText > 0)
            {
                String rel = fields[pos];
                String[] relParts = rel.split(":");
                Integer offset = Integer.parseInt(relParts[0]);
                Integer length = Integer.parseInt(relParts[1]);
                qrels.AddSegment(offset, length);
                relevantText -= length;
                pos++;
            }

            // Associate the result with the particular topic
            Topic topic = topics.topics.get(topicId);
            // Judgements for topics not in the list are dropped.
            if (topic != null)
            {
                topic.qrels.add(qrels);

                //Randomly order the qrels list
                Random rng = new Random();
                // Swaps each position with a random one, so the order later handed to plugins does
                // not follow file order.
                for (int i = 0; i < topic.qrels.size(); i++)
                {
                    int j = rng.nextInt(topic.qrels.size());
                    QRels swap = topic.qrels.get(i);
                    topic.qrels.set(i, topic.qrels.get(j));
                    topic.qrels.set(j, swap);
                }
            }
        }
        in.close();
    }

    public void AddSegment(Integer offset, Integer length)
    {
        Integer[] pair = { offset, length };
        segments.add(pair);
    }

    public QRels(Integer documentId, Integer relevantText, Integer totalSize) throws Exception
    {
        this.documentId = documentId;
        this.relevantText = relevantText;
        this.totalSize = totalSize;
        segments = new ArrayList<Integer[]>();
    }
}
