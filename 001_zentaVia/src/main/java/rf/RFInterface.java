package rf;

/**
 * Interface of relevance feedback interactions, used to rank a topic's
 * documents through feedback provided by the user.
 * 
 * Interface method FIRST starts the interaction, method NEXT moves on to the
 * next candidate, and method RELEVANT records the feedback of the user. For
 * each candidate, method GETFOL provides its passage as offset:length and
 * method GETXPATH provides the XPath of its element.
 */
public interface RFInterface {

	/**
	 * Start an interactive specification of relevance features.
	 * 
	 * @param documents
	 *            the documents of the topic
	 * @param title
	 *            the title of the topic
	 * @return the positions of the documents, ranked without feedback
	 */
	public Integer[] first(String[] documents, String title);

	/**
	 * Move on to the next candidate.
	 * 
	 * @return the position of the next candidate
	 */
	public Integer next();

	/**
	 * Retrieves the passage of the current candidate.
	 * 
	 * @return the passage as offset:length in the candidate's text
	 */
	public String getFOL();

	/**
	 * Retrieves the XPath of the current candidate's element.
	 * 
	 * @return the XPath of the current candidate's element
	 */
	public String getXPath();

	/**
	 * Record feedback provided by user on the current candidate.
	 * 
	 * @param start
	 *            the start position of the feedback
	 * @param end
	 *            the end position of the feedback
	 * @param label
	 *            the label given by the user
	 * @param value
	 *            the value given by the user
	 */
	public void relevant(Integer start, Integer end, String label, String value);

}
