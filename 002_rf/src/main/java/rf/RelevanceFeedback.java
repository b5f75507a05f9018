/*
 * Ranks the documents of one topic and reorders them after each passage judged relevant. first
 * builds a Lucene index in memory from each document's extracted text and returns the initial
 * ranking. Each next call ranks again with the current feedback terms and hands out the best
 * position not yet returned; getFOL, getXPath and relevant then act on that document. first resets
 * every piece of per-topic state, so it must run before next or relevant for each topic.
 */
package rf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;

/**
 * The module that the platform loads from this jar. Each topic's judged documents are indexed in
 * memory and ranked for the title's terms; the terms of the passages judged relevant are added to
 * the query for the next document, the ten most frequent first.
 */
public class RelevanceFeedback implements RFInterface {

    /**
     * Upper bound on how many feedback term clauses join the query in rank.
     */
    private static final int FEEDBACK_TERMS = 10;

    private Analyzer analyzer = new StandardAnalyzer();
    private String[] documents;
    private String[] texts;
    private IndexSearcher searcher;
    private List<String> titleTerms;
    private Map<String, Integer> feedbackCounts;
    private List<TermQuery> feedback;
    private boolean[] returned;
    /**
     * Position of the document last returned by next; getFOL, getXPath and relevant all read it.
     */
    private int current;

    public Integer[] first(String[] documentList, String title) {
	try {
	    documents = documentList;
	    texts = new String[documents.length];
	    RAMDirectory directory = new RAMDirectory();
	    IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer));
	    for (int i = 0; i < documents.length; i++) {
		// A null extraction is indexed as empty text, so positions stay aligned with documentList
		// and getFOL and relevant never see null.
		texts[i] = new XML2TXT(documents[i]).txt;
		if (texts[i] == null)
		    texts[i] = "";
		Document document = new Document();
		document.add(new TextField("text", texts[i], Field.Store.NO));
		// The stored position maps a Lucene hit back to its index in documentList, because callers
		// work only with input positions.
		document.add(new StoredField("position", i));
		writer.addDocument(document);
	    }
	    // Closing the writer commits the documents, and the reader opened next sees only committed
	    // documents.
	    writer.close();
	    searcher = new IndexSearcher(DirectoryReader.open(directory));
	    titleTerms = terms(title);
	    feedbackCounts = new LinkedHashMap<String, Integer>();
	    feedback = new ArrayList<TermQuery>();
	    returned = new boolean[documents.length];
	    return rank().toArray(new Integer[0]);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    public Integer next() {
	try {
	    // Ranking again on every call lets feedback from the latest relevant call reorder the
	    // documents not yet returned; once every position has been returned the method gives null.
	    for (Integer position : rank()) {
		if (!returned[position]) {
		    returned[position] = true;
		    current = position;
		    return position;
		}
	    }
	    return null;
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    public String getFOL() {
	// Reports the whole extracted text as one passage, offset 0 and its length, for example "0:31"
	// for a 31-character text.
	return "0:" + texts[current].length();
    }

    public String getXPath() {
	// The first start tag, past the XML declaration, comments and doctype, is the root element
	Matcher root = Pattern.compile("<([^?!/\\s>]+)").matcher(documents[current]);
	return root.find() ? "/" + root.group(1) : "";
    }

    public void relevant(Integer start, Integer end, String label, String value) {
	try {
	    // start and end are character offsets into the current document's extracted text, not into
	    // its XML.
	    for (String term : terms(texts[current].substring(start, end))) {
		Integer count = feedbackCounts.get(term);
		// Counts build up over every relevant call of the topic, so a term seen in two passages
		// gets count 2.
		feedbackCounts.put(term, count == null ? 1 : count + 1);
	    }
	    List<TermQuery> queries = new ArrayList<TermQuery>();
	    for (Map.Entry<String, Integer> entry : feedbackCounts.entrySet()) {
		TermQuery query = new TermQuery(new Term("text", entry.getKey()));
		// The count becomes the clause's boost, so terms that recur across passages weigh more in
		// rank.
		query.setBoost(entry.getValue());
		queries.add(query);
	    }
	    Collections.sort(queries, new TermQueryCompare());
	    // The order from TermQueryCompare decides which terms survive the cut to FEEDBACK_TERMS.
	    feedback = queries.subList(0, Math.min(FEEDBACK_TERMS, queries.size()));
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Positions by score for the title's terms and the feedback terms, then the positions that do
     * not match, in order.
     */
    private List<Integer> rank() throws IOException {
	BooleanQuery.Builder query = new BooleanQuery.Builder();
	for (String term : titleTerms)
	    query.add(new TermQuery(new Term("text", term)), BooleanClause.Occur.SHOULD);
	for (Query feedbackQuery : feedback)
	    query.add(feedbackQuery, BooleanClause.Occur.SHOULD);
	List<Integer> ranking = new ArrayList<Integer>();
	// Asking for as many hits as there are documents means no matching document is cut off.
	for (ScoreDoc hit : searcher.search(query.build(), texts.length).scoreDocs)
	    ranking.add(searcher.doc(hit.doc).getField("position").numericValue().intValue());
	// Documents that match no term are appended in ascending position order; the contains check
	// keeps each position once.
	for (int i = 0; i < texts.length; i++)
	    if (!ranking.contains(i))
		ranking.add(i);
	return ranking;
    }

    private List<String> terms(String text) throws IOException {
	List<String> terms = new ArrayList<String>();
	// Lucene requires reset before incrementToken and end then close afterwards. The same
	// attribute is refilled for every token, so each token is copied with toString.
	TokenStream stream = analyzer.tokenStream("text", text);
	CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
	stream.reset();
	while (stream.incrementToken())
	    terms.add(term.toString());
	stream.end();
	stream.close();
	return terms;
    }
}
