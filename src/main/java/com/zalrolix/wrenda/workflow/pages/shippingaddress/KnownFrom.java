/*
 * Parses referral option strings from DeveloperPreferences into code and label pairs, keeps all of
 * them in a static list and gives callers only the visible ones. knownFroms must run first: it
 * rebuilds the static list that knowFromsHint and knowFromsID search, and those lookups also see
 * hidden entries.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KnownFrom {
    public int code;
    public String label;
    public boolean hidden;

    private static ArrayList<KnownFrom> known_froms = null;

    private KnownFrom(int code, String label, boolean hidden) {
        this.code = code;
        this.label = label;
        this.hidden = hidden;
    }

    /**
     * Entries with no "=>", a non-numeric id or a failed read are logged and skipped.
     * "12=>Friend=>0" gives code 12, label Friend, visible, while any third part other than "0"
     * hides the entry. Code 999 with labelOther is appended on every call and is visible.
     */
    public static List<KnownFrom> knownFroms(String labelOther) {
        known_froms = new ArrayList<KnownFrom>();

        int c;
        JSONArray referals = DeveloperPreferences.getRadiaReferals();

        if (referals != null) {
            for (c = 0; c < referals.length(); c++) {
                String id = null;
                String label = null;
                boolean hidden = false;

                try {
                    // Entries are "id=>label" or "id=>label=>hidden"
                    String str = referals.getString(c);
                    int pos1 = str.indexOf("=>");
                    int pos2 = str.lastIndexOf("=>");

                    if (pos1 != -1 && str != null) {
                        if (pos1 == pos2) {
                            if (pos1 != -1 && str != null) {
                                label = str.substring(pos1 + 2);
                                id = str.substring(0, pos1);
                            }
                        } else {
                            label = str.substring(pos1 + 2, pos2);
                            id = str.substring(0, pos1);
                            hidden = !str.substring(pos2 + 2).equalsIgnoreCase("0");
                        }

                        if (id != null && label != null)
                            known_froms.add(new KnownFrom(Integer.parseInt(id), label, hidden));
                    }
                } catch (Exception ex) {
                    PhotobookLogger.sendExceptionToGA(ex);
                }
            }
        }

        known_froms.add(new KnownFrom(999, labelOther, false));

        List<KnownFrom> realList = new ArrayList<>();
        for (c = 0; c < known_froms.size(); c++)
            if (!known_froms.get(c).hidden)
                realList.add(known_froms.get(c));

        return realList;
    }

    /**
     * Matches a label without regard to case, also with '+' read as a space, so "Search+Engine"
     * finds "Search Engine"; gives -1 when nothing matches.
     */
    public static int knowFromsHint(String id) {
        String search = id.replace("+", " ");

        for (int c = 0; c < known_froms.size(); c++) {
            String str = known_froms.get(c).label;

            if (str.compareToIgnoreCase(id) == 0 || str.compareToIgnoreCase(search) == 0)
                return known_froms.get(c).code;
        }

        return -1;
    }

    /**
     * Returns the label of the first entry with that code, or an empty string.
     */
    public static String knowFromsID(int id) {
        String idstring = "";

        for (int c = 0; c < known_froms.size(); c++) {
            if (known_froms.get(c).code == id) {
                idstring = known_froms.get(c).label;
                break;
            }
        }

        return idstring;
    }
}
