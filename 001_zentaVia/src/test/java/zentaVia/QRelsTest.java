/*
 * Checks that a judgement file read into a topic list keeps only the topics the list holds, and
 * that each document's passage pairs stop once they reach its relevant length. Each test writes
 * its input files into a temporary folder, parses them, and looks up results by topic and document
 * id.
 */
package zentaVia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QRelsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file in the rule's folder, which is deleted after each
     * test, and returns the path the readers expect.
     */
    private String write(String name, String text) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Linear search over the topic's judgements; it returns null when the document has none, so a
     * missing judgement fails the test at the next dereference.
     */
    private QRels judgement(Topic topic, int documentId)
    {
        for (QRels qrels : topic.qrels)
            if (qrels.documentId == documentId)
                return qrels;
        return null;
    }

    @Test
    public void readsTopicsAndTheirJudgements() throws Exception
    {
        TopicList topics = new TopicList(write("topics.xml",
                "<topics><topic id=\"7\"><title>honey bees</title><castitle>//article</castitle>"
                + "<description>d</description><narrative>n</narrative></topic></topics>"));
        QRels.ReadQRels(write("topics.qrels",
                "7 Q0 10 30 200 5 5:10 40:20 90:5\n"
                + "7 Q0 11 0 80 0\n"
                + "8 Q0 12 4 50 0 0:4\n"), topics);

        Topic topic = topics.topics.get(7);
        assertEquals("honey bees", topic.title);
        // Topic 8 is not in topics.xml, so its judgement is dropped
        assertEquals(1, topics.topics.size());
        assertEquals(2, topic.qrels.size());

        // Pairs are read until they add up to the relevant length; the pair after that is not
        QRels relevant = judgement(topic, 10);
        assertEquals(200, (int)relevant.totalSize);
        // For document 10 the lengths 10 and 20 add up to 30, the fourth field, so the 90:5 pair
        // is not read.
        assertEquals(2, relevant.segments.size());
        assertEquals(40, (int)relevant.segments.get(1)[0]);
        assertEquals(20, (int)relevant.segments.get(1)[1]);

        // Document 11 has relevant length 0 and no pairs, so its list is empty rather than null.
        assertEquals(0, judgement(topic, 11).segments.size());
    }
}
