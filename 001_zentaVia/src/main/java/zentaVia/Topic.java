/*
 * Holds one topic's text fields and its judged documents; qrels starts empty and QRels.ReadQRels
 * fills it.
 */
package zentaVia;

import java.util.ArrayList;
import java.util.List;

public class Topic
{
    public Integer id;
	public String title;
	public String castitle;
	public String description;
	public String narrative;
	public List<QRels> qrels;

	public Topic(Integer id, String title, String castitle, String description, String narrative) throws Exception
	{
	    this.id = id;
		this.title = title;
		this.castitle = castitle;
		this.description = description;
		this.narrative = narrative;
		qrels = new ArrayList<QRels>();
	}
}
