/*
 * Checks PayMethod's static lookups: each test registers methods through the helper and queries
 * them, and the shared registry is emptied after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The recharge menu lists its options through PayMethod's grouping rules. */
public class PayMethodTest {
    /**
     * Names the method "op" plus its id and registers it under that id as a Short key.
     */
    private static PayMethod method(int id, int type, String ui, int currency, int pay, String channel) {
        PayMethod m = new PayMethod();
        m.opId = (short) id;
        m.moneyType = (byte) type;
        m.opUI = ui;
        m.opName = "op" + id;
        m.currency = (short) currency;
        m.moneyPay = (short) pay;
        m.channelName = channel;
        PayMethod.register(new Short(m.opId), m);
        return m;
    }

    @After
    public void clear() {
        // The registry is static, so without clearing it later tests would see earlier tests'
        // methods.
        PayMethod.registry.clear();
    }

    @Test
    public void groupedOptionsKeepOneEntryPerAmountSortedByCurrency() {
        method(1, 1, "sms", 30, 300, "a");
        method(2, 1, "sms", 10, 100, "a");
        method(3, 1, "sms", 10, 100, "b");
        method(4, 2, "sms", 5, 50, "a");
        // Methods 2 and 3 differ only in channel and collapse into one entry, while method 4, of
        // money type 2, is left out.
        Object[] options = PayMethod.getGroupedOptions((byte) 1);
        Vector names = (Vector) options[0];
        Vector ids = (Vector) options[1];
        assertEquals(2, names.size());
        assertEquals("10sms", names.elementAt(0));
        assertEquals("30sms", names.elementAt(1));
        // The 30 entry carries id 1, so ids stay paired with their names after sorting.
        assertEquals(new Short((short) 1), ids.elementAt(1));
    }

    @Test
    public void channelsAreDistinctAndNullWhenNone() {
        method(1, 1, "sms", 10, 100, "a");
        method(2, 1, "card", 20, 200, "a");
        method(3, 1, "card", 30, 300, "b");
        assertEquals(2, PayMethod.getChannelNames((byte) 1).length);
        // A type with no methods yields null rather than an empty array.
        assertEquals(null, PayMethod.getChannelNames((byte) 7));
    }

    @Test
    public void unknownMethodGivesOnePlaceholderWithNullId() {
        Object[] options = PayMethod.getOptionsByMethod(new Short((short) 42));
        assertEquals(1, ((Vector) options[0]).size());
        assertEquals(null, ((Vector) options[1]).elementAt(0));
    }
}
