/*
 * Checks GetGuoJi: a row is found by its numeric code or its three-letter code in any case, and a
 * partial or unknown code returns null.
 */
package invs.invs300both;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GuoJiPairTest {

    @Test
    public void findsARowByEitherCode() {
        assertEquals("中国", GuoJiPair.GetGuoJi("156")[2]);
        assertEquals("156", GuoJiPair.GetGuoJi("chn")[0]);
        assertEquals("156", GuoJiPair.GetGuoJi("CHN")[0]);
        assertEquals("188", GuoJiPair.GetGuoJi("CRI")[0]);
        assertEquals("162", GuoJiPair.GetGuoJi("cxr")[0]);
        // "4" is only part of a code, and it finds nothing.
        assertNull(GuoJiPair.GetGuoJi("4"));
        assertNull(GuoJiPair.GetGuoJi("XXX"));
    }
}
