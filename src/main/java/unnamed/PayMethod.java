/*
 * Registry of payment options keyed by Short id, shared across the program through the static
 * Hashtable. Each query walks the registry filtered by money type, channel, or currency and UI
 * name, and most return Object[]{names, ids}: two parallel Vectors of display names and Short ids.
 * The order follows Hashtable enumeration, so it is not fixed, except that getGroupedOptions sorts
 * each group by currency.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PayMethod {
    /**
     * Shared by every query; entries exist only after register has been called.
     */
    public static Hashtable registry = new Hashtable();
    public short opId = 0;
    public byte moneyType = 0;
    private String opCurrency = null;
    public String opName = null;
    public short moneyPay = 0;
    public String channelName = null;
    public short currency = 0;
    public String opUI = null;

    public static void register(Short key, PayMethod entry) {
        // A null key or entry is ignored, and a repeated key replaces the older entry, as
        // Hashtable.put does.
        if (key != null && entry != null) {
            registry.put(key, entry);
        }
    }

    /**
     * Collects each distinct channel name for the money type, and returns null rather than an
     * empty array when there are none.
     */
    public static String[] getChannelNames(byte type) {
        Vector names = new Vector();
        String[] arrayNames = null;
        Enumeration e = registry.elements();

        while(e.hasMoreElements()) {
            PayMethod temp = (PayMethod)e.nextElement();
            if (temp.moneyType == type && isChannelNew(names, temp)) {
                names.addElement(temp.channelName);
            }
        }

        if (names.size() > 0) {
            arrayNames = new String[names.size()];

            for(int i = 0; i < arrayNames.length; ++i) {
                arrayNames[i] = (String)names.elementAt(i);
            }
        }

        return arrayNames;
    }

    private static boolean isChannelNew(Vector names, PayMethod entry) {
        // A linear scan with equals, so the cost grows with the number of names already collected.
        for(int i = 0; i < names.size(); ++i) {
            String name = (String)names.elementAt(i);
            if (name.equals(entry.channelName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists every entry of the money type whose channel name equals channel; index i in names
     * matches index i in ids.
     */
    public static Object[] getOptionsByChannel(byte type, String channel) {
        Vector names = new Vector();
        Vector ids = new Vector();
        Enumeration e = registry.elements();

        while(e.hasMoreElements()) {
            PayMethod temp = (PayMethod)e.nextElement();
            if (temp.moneyType == type && temp.channelName.equals(channel)) {
                names.addElement(temp.opName);
                ids.addElement(new Short(temp.opId));
            }
        }

        return new Object[]{names, ids};
    }

    public final String toString() {
        String str = this.opName;
        str = new StringBuffer().append(str).append(", opId = ").append(this.opId).toString();
        str = new StringBuffer().append(str).append(", opMoneyType = ").append(this.moneyType).toString();
        str = new StringBuffer().append(str).append(", opCurrency = ").append((String)null).toString();
        str = new StringBuffer().append(str).append(", opUI = ").append(this.opUI).toString();
        str = new StringBuffer().append(str).append(", currency = ").append(this.currency).toString();
        str = new StringBuffer().append(str).append(", moneyPay = ").append(this.moneyPay).toString();
        str = new StringBuffer().append(str).append(",channelName =").append(this.channelName).toString();
        return str;
    }

    public static Object[] getOptionsByMethod(Short methodId) {
        Vector names = new Vector();
        Vector ids = new Vector();
        PayMethod temp = (PayMethod)registry.get(methodId);
        // An unknown id yields one placeholder entry with a null id, so callers always get at
        // least one option.
        if (temp == null) {
            ids.addElement(null);
            names.addElement("没有可选的方式");
        } else {
            Enumeration e = registry.elements();

            while(e.hasMoreElements()) {
                PayMethod other = (PayMethod)e.nextElement();
                // Matches every entry with the same currency and opUI, including the looked-up
                // entry itself.
                if (temp.currency == other.currency && temp.opUI.equals(other.opUI)) {
                    names.addElement(other.opName);
                    ids.addElement(new Short(other.opId));
                }
            }
        }

        return new Object[]{names, ids};
    }

    /**
     * Groups entries of the money type by opUI, keeps one entry per moneyPay in each group, sorts
     * each group by currency, and flattens the groups into labels and ids.
     */
    public static Object[] getGroupedOptions(byte type) {
        Hashtable groups = new Hashtable();
        Enumeration e = registry.elements();

        // group entries by UI name, keeping one entry per payment amount
        nextEntry:
        while(e.hasMoreElements()) {
            PayMethod temp = (PayMethod)e.nextElement();
            if (temp.moneyType == type) {
                Vector vector = (Vector)groups.get(temp.opUI);
                if (vector == null) {
                    vector = new Vector();
                    groups.put(temp.opUI, vector);
                }

                for(int i = 0; i < vector.size(); ++i) {
                    PayMethod other = (PayMethod)vector.elementAt(i);
                    // The first entry seen with a given moneyPay wins, and which one is first
                    // depends on enumeration order.
                    if (other.moneyPay == temp.moneyPay) {
                        continue nextEntry;
                    }
                }

                vector.addElement(temp);
            }
        }

        Vector names = new Vector();
        Vector ids = new Vector();
        Enumeration groupEnum = groups.elements();

        while(groupEnum.hasMoreElements()) {
            Vector group = (Vector)groupEnum.nextElement();

            // insertion sort by currency
            for(int i = 1; i < group.size(); ++i) {
                // Each element is moved before the first earlier element with a higher currency.
                // For currencies 30, 10, 20: 10 moves to the front, giving 10, 30, 20, and then 20
                // moves before 30, giving 10, 20, 30.
                PayMethod temp = (PayMethod)group.elementAt(i);

                for(int j = 0; j < i; ++j) {
                    PayMethod other = (PayMethod)group.elementAt(j);
                    if (other.currency > temp.currency) {
                        group.removeElement(temp);
                        group.insertElementAt(temp, j);
                        break;
                    }
                }
            }

            for(int i = 0; i < group.size(); ++i) {
                PayMethod temp = (PayMethod)group.elementAt(i);
                // The label is the currency followed by opUI; appending "" keeps the short and the
                // string as separate appends.
                names.addElement(new StringBuffer().append(temp.currency).append("").append(temp.opUI).toString());
                ids.addElement(new Short(temp.opId));
            }
        }

        return new Object[]{names, ids};
    }
}
