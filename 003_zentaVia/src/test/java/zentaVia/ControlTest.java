/*
 * Runs the platform as a separate Java process in a temporary copy of the example data and checks
 * what it writes to results/. Both tests call runOnExample, which stages the topics, judgements,
 * collection and feedback module jar and starts the process. checkRuns then reads the result
 * summary, the XML run and three ranked runs. The relative paths assume the tests start in this
 * module's directory with both jars already built.
 */
package zentaVia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each version of the platform as the README starts it, on a copy of example/ with the
 * module's jar in plugins/.
 */
public class ControlTest
{
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String PLATFORM = new File("../001_zentaVia/target/001_zentaVia-1.0.jar").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstVersionWritesTheRuns() throws Exception
    {
        checkRuns(JAVA, "-jar", PLATFORM);
    }

    @Test
    public void secondVersionWritesTheRuns() throws Exception
    {
        // target/classes comes before the platform jar on the classpath, so this module's classes
        // take precedence over any of the same name inside the jar.
        checkRuns(JAVA, "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + PLATFORM,
                "zentaVia.Control");
    }

    private Path runOnExample(String... command) throws Exception
    {
        Path work = folder.getRoot().toPath();
        Path example = new File("../example").toPath();
        Files.copy(example.resolve("topics.xml"), work.resolve("topics.xml"));
        Files.copy(example.resolve("topics.qrels"), work.resolve("topics.qrels"));
        Files.createDirectories(work.resolve("collection"));
        // listFiles returns null when the directory is absent, which makes this loop throw.
        for (File document : example.resolve("collection").toFile().listFiles())
            Files.copy(document.toPath(), work.resolve("collection").resolve(document.getName()));
        // Document 5, judged for topic 2 alone, gets a root other than article, so its XPath is invalid
        Path invalid = work.resolve("collection/5.xml");
        // Replacing "article>" rewrites both the start tag and the end tag, so the document stays
        // well-formed XML.
        Files.write(invalid, new String(Files.readAllBytes(invalid), "UTF-8").replace("article>", "page>").getBytes("UTF-8"));
        Files.createDirectories(work.resolve("plugins"));
        Files.copy(new File("../002_rf/target/lucene-rfm.jar").toPath(), work.resolve("plugins/lucene-rfm.jar"));
        Files.createDirectories(work.resolve("results"));

        // inheritIO sends the platform's output to the test console; any non-zero exit code fails
        // the test.
        Process process = new ProcessBuilder(command).directory(work.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return work.resolve("results");
    }

    private void checkRuns(String... command) throws Exception
    {
        Path results = runOnExample(command);

        // Topic 1 finds its three relevant documents first, topic 2 has none and counts as zeros
        List<String> result = Files.readAllLines(results.resolve("lucene-rfm.result"));
        assertEquals(1 + 100, result.size());
        assertEquals("0.01\t0.5", result.get(1));
        assertEquals("1.0\t0.5", result.get(100));

        // Topic 2 is left out of the XML run for its invalid XPath
        assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(results.resolve("lucene-rfm.xml").toFile()).getElementsByTagName("topic").getLength());

        List<String> judged = new ArrayList<String>();
        for (String line : Files.readAllLines(results.getParent().resolve("topics.qrels")))
            judged.add(line.split(" ")[0] + " " + line.split(" ")[2]);
        for (String run : new String[] { "lucene-rfm.trec", "lucene-rfm(NoFeedback).trec", "lucene-rfm.inex" })
            checkRanked(Files.readAllLines(results.resolve(run)), judged);
    }

    /** Every judged document once, ranked 1, 2, ... within its topic. */
    private void checkRanked(List<String> run, List<String> judged)
    {
        List<String> returned = new ArrayList<String>();
        String topic = "";
        int rank = 0;
        for (String line : run)
        {
            String[] fields = line.split(" ");
            // The rank restarts at 1 whenever the topic field changes, so each topic's lines must
            // be contiguous; a topic split into two blocks would restart and fail the check.
            rank = fields[0].equals(topic) ? rank + 1 : 1;
            topic = fields[0];
            assertEquals(rank, Integer.parseInt(fields[3]));
            returned.add(fields[0] + " " + fields[2]);
        }
        // Sorting both lists compares them as multisets, so a judged document that is missing, a
        // repeated one or an unjudged one makes the lists differ.
        Collections.sort(returned);
        Collections.sort(judged);
        assertEquals(judged, returned);
    }
}
