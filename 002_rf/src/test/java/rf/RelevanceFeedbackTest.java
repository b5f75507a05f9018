/*
 * Walks one topic through first, next and relevant, checking that a passage judged relevant lifts
 * a document sharing its terms above one that matches only the title.
 */
package rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RelevanceFeedbackTest {

    @Test
    public void feedbackBringsDocumentsThatShareThePassagesTerms() {
	RelevanceFeedback module = new RelevanceFeedback();
	String[] documents = { "<note>cats chase mice</note>",
		"<article>honey bees visit meadow flowers</article>",
		"<article>wild bees sting</article>",
		"<article><p>meadow flowers bloom in spring</p></article>" };

	// Documents that do not match the title follow in position order
	assertArrayEquals(new Integer[] { 1, 2, 0, 3 }, module.first(documents, "honey bees"));
	assertEquals(1, (int) module.next());
	assertEquals("0:31", module.getFOL());
	assertEquals("/article", module.getXPath());

	// "meadow flowers"
	module.relevant(17, 31, "", "");
	// Offsets 17 to 31 of "honey bees visit meadow flowers" select its last two words. Document 3
	// holds both of them and now outranks document 2, which matches only "bees".
	assertEquals(3, (int) module.next());
	assertEquals(2, (int) module.next());
	assertEquals(0, (int) module.next());
	assertEquals("/note", module.getXPath());
    }
}
