package rf;

/**
 * Interface of relevance feedback interactions, used to refine an XPath query
 * and a list of logical (FOL) formulas through feedback provided by the user.
 * 
 * Interface method FIRST starts the interaction, method NEXT moves on to the
 * next candidate, and method RELEVANT records the feedback of the user. When
 * the user has finished providing feedback, method GETFOL provides the
 * resulting logical formulas and method GETXPATH provides the resulting XPath
 * query.
 */
public interface RFInterface {

	/**
	 * Start an interactive specification of relevance features.
	 * 
	 * @param args
	 *            the arguments of the interaction
	 * @param initialXpath
	 *            the xpath string provided initially by user
	 * @return the positions produced by the first step
	 */
	public Integer[] first(String[] args, String initialXpath);

	/**
	 * Move on to the next candidate.
	 * 
	 * @return the position produced by the next step
	 */
	public Integer next();

	/**
	 * Retrieves the logical formulas obtained through feedback.
	 * 
	 * @return the logical formulas obtained through feedback
	 */
	public String getFOL();

	/**
	 * Retrieves the XPath query obtained through feedback.
	 * 
	 * @return the XPath query obtained through feedback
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
