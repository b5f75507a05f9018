/*
 * Orders TermQuery objects by descending boost, so sorting puts the most heavily boosted terms
 * first and treats equal boosts as ties.
 */
package rf;

import java.util.Comparator;

import org.apache.lucene.search.TermQuery;

public class TermQueryCompare implements Comparator<TermQuery> {

    public int compare(TermQuery o1, TermQuery o2) {
        if (o1.getBoost() < o2.getBoost()) {
            return 1;
        } else if (o1.getBoost() > o2.getBoost()) {
            return -1;
        } else {
            return 0;
        }
    }
}
