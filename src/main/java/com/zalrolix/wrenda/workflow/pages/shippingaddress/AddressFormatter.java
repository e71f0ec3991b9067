/*
 * Formats and validates phone numbers and postcodes typed into the address form against
 * per-country patterns. The constructor registers pattern lists under a country key such as "us"
 * for phone fields, the same key with "ZIP" appended for postcode fields, and "in_pure". format
 * strips the input down to allowed characters, tries each pattern in order and returns the first
 * rendering that uses up the whole stripped text. checkValid and checkLength test raw input
 * against the same lists, and maxLength gives the field size. Which characters survive stripping
 * depends on the key and, for some punctuation, on RegionHelper's UK and IE checks.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.text.TextUtils;

import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.HashMap;

public class AddressFormatter {
    // Pattern symbols: '#' digit, '*' letter, '?' letter or digit, '@' free phone text,
    // '&' any text, '$' rest of the input
    protected String[] usPhone = {"(###) ###-####"};
    protected String[] shortText = {"@"};
    protected String[] frPhone = {"## ## ## ## ##"};


    protected String[] deText = {"&"};
    protected String[] itText = {"&"};
    protected String[] esText = {"&"};
    protected String[] nlPhone = {"#########", "0#########"};
    protected String[] bePhone = {"########", "#########", "##########"};
    protected String[] mixedPhone = {"+81 ############", "001 $", "(0#) #######" , "(0#) #### ####"};
    protected String[] inPhone = {"#####-#####"};
    protected String[] inPhonePure = {"##########"};

    protected String[] usZip = {"#####", "#####-####"};
    protected String[] frZip = {"#####"};
    protected String[] gbPostcode = {"**#* #**", "*#* #**", "*# #**", "*## #**", "**# #**", "**## #**"};
    protected String[] dePostcode = {"#####"};
    protected String[] itPostcode = {"#####"};
    protected String[] esPostcode = {"#####"};
    protected String[] nlPostcode = {"#### **"};
    protected String[] bePostcode = {"####"};
    protected String[] iePostcode = {"*?? ????"};
    protected String[] inPostcode = {"######"};


    /**
     * Maps a lookup key to its candidate patterns, tried in array order; a key with no entry makes
     * format return its input unchanged.
     */
    protected HashMap<String, String[]> formatsByCountry;

    public AddressFormatter() {
        formatsByCountry = new HashMap<>();
        formatsByCountry.put("us", usPhone);
        formatsByCountry.put("fr", frPhone);
        formatsByCountry.put("gb", shortText);
        formatsByCountry.put("de", deText);
        formatsByCountry.put("it", itText);
        formatsByCountry.put("es", esText);
        formatsByCountry.put("ie", shortText);
        formatsByCountry.put("nl", nlPhone);
        formatsByCountry.put("be", bePhone);

        formatsByCountry.put("in", inPhone);
        formatsByCountry.put("in_pure", inPhonePure);


        formatsByCountry.put("usZIP", usZip);
        formatsByCountry.put("frZIP", frZip);
        formatsByCountry.put("gbZIP", gbPostcode);
        formatsByCountry.put("deZIP", dePostcode);
        formatsByCountry.put("itZIP", itPostcode);
        formatsByCountry.put("esZIP", esPostcode);
        formatsByCountry.put("ieZIP", iePostcode);
        formatsByCountry.put("nlZIP", nlPostcode);
        formatsByCountry.put("beZIP", bePostcode);
        formatsByCountry.put("inZIP", inPostcode);
    }

    /**
     * Returns value re-rendered by the first pattern that accounts for every stripped character.
     * It returns the stripped text if no pattern does, and value itself when the key is unknown,
     * the pattern is "&", or anything throws. Example, "gbZIP" with "sw1a 1aa": stripping gives
     * "SW1A1AA", and the space goes because the key is not "gb". "**#* #**" then takes S, W, 1, A,
     * inserts the literal space without consuming input, then takes 1, A, A. vCounter reaches 7
     * and "SW1A 1AA" is returned.
     */
    public String format(String value, String country) {
        try {
            String[] formats = formatsByCountry.get(country);
            if (formats == null)
                return value;

            String stripped = strip(value, country);

            for (int i = 0; i < formats.length; i++) {
                String format = formats[i];

                if (format.equals("&"))
                    return value;

                String result = "";
                int vCounter = 0;

                // Stops at the end of either the pattern or the input, so a short entry still
                // counts once its input runs out: "SW1A" returns as "SW1A" before the space is
                // reached.
                for (int fCounter = 0; vCounter < stripped.length() && fCounter < format.length(); fCounter++) {
                    char c = format.charAt(fCounter);
                    boolean isPhonePadChar = canBeInputByPhonePad(c, country);
                    char rc = stripped.charAt(vCounter);

                    // Keeping fCounter on '$' copies every remaining character as it is.
                    if (c == '$') {
                        --fCounter;
                        result += rc;
                        vCounter++;
                    } else if (c == '#') {
                        if (rc >= '0' && rc <= '9') {
                            result += rc;
                            vCounter++;
                        } else {
                            vCounter++;
                            break;
                        }
                    } else if (c == '*') {
                        if (rc >= 'A' && rc <= 'Z') {
                            result += rc;
                            vCounter++;
                        } else {
                            break;
                        }
                    } else if (c == '?') {
                        boolean rcIsNumeric = ((rc >= '0' && rc <= '9') ? true : false);
                        boolean rcIsAlphabet = ((rc >= 'A' && rc <= 'Z') ? true : false);

                        if (rcIsNumeric || rcIsAlphabet) {
                            result += rc;
                            vCounter++;
                        } else if (rcIsNumeric == false) {
                            vCounter++;
                            break;
                        } else if (rcIsAlphabet == false)
                            break;
                    } else if (c == '@') {
                        // Holding fCounter on '@' absorbs a run of digits, brackets, dashes,
                        // spaces and plus signs; any other character ends this pattern.
                        if (((rc >= '0' && rc <= '9') || (rc == '(') || (rc == ')') || (rc == '-') || (rc == ' ') || (rc == '+'))) {
                            --fCounter;
                            result += rc;
                            vCounter++;
                        } else {
                            break;
                        }
                    } else if (isPhonePadChar == true) {
                        if (rc == c) {
                            result += rc;
                            vCounter++;
                        } else {
                            break;
                        }
                    } else {
                        // Literals that stripping would have removed are inserted into the output,
                        // and they consume input only if the user typed that same character.
                        result += c;
                        if (rc == c) {
                            vCounter++;
                        }
                    }
                }

                if (vCounter == stripped.length())
                    return result;
            }

            return stripped;
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }

        return value;
    }

    /**
     * Gives the longest entry a list allows: 30 for free text "@", 50 for "&", otherwise the
     * pattern's own length, e.g. 8 for "gbZIP" and 14 for "us".
     */
    public int maxLength(String country) {
        String[] formats = formatsByCountry.get(country);

        int max = 0;

        for (int i = 0; i < formats.length; i++) {
            if (formats[i].equals("@")) {
                if (30 > max)
                    max = 30;
            } else if (formats[i].equals("&")) {
                if (50 > max)
                    max = 50;
            } else if (formats[i].length() > max)
                max = formats[i].length();
        }

        return max;
    }

    /**
     * Only "nl", in any case, with a non-empty prefix gets a length: 10 when the prefix starts
     * with 0, else 9, the lengths of the two nl patterns. Everything else gives 0.
     */
    public int maxLengthDynamic(String prefix, String country) {
        if (!TextUtils.isEmpty(country)) {
            if (country.equalsIgnoreCase("nl")) {
                if (!TextUtils.isEmpty(prefix)) {
                    if (prefix.startsWith("0")) {
                        return 10;
                    } else {
                        return 9;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Appending "_pure" sends "in" to the digits-only "##########" list rather than the dashed
     * one.
     */
    public boolean checkLengthPure(String input, String country) {
        country = country + "_pure";

        return checkLength(input, country);
    }

    public boolean checkValidPure(String input, String country) {
        country = country + "_pure";

        return checkValid(input, country);
    }

    /**
     * True as soon as any pattern accepts the length alone: at least 8 characters for "@", at
     * least 2 for "&", otherwise exactly the pattern's length, so "in" needs 11 including the
     * dash.
     */
    public boolean checkLength(String input, String country) {
         String[] formats = formatsByCountry.get(country);

        for (int i = 0; i < formats.length; i++) {
            if (formats[i].charAt(0) == '@') {
                if (input.length() >= 8)
                    return true;
            } else if (formats[i].charAt(0) == '&') {
                if (input.length() >= 2)
                    return true;
            } else {
                if (formats[i].length() == input.length()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Upper-cases the input, then tries only "@" patterns or patterns of equal length, jumping to
     * the next pattern through the label on the first mismatch. "&", or reaching "$", accepts at
     * once. Example, "ieZIP" with "d02 x285": it becomes "D02 X285", fits "*?? ????" in length,
     * and passes a letter, two alphanumerics, the space and four alphanumerics.
     */
    public boolean checkValid(String input, String country) {
        String[] formats = formatsByCountry.get(country);
        String upperInput = input.toUpperCase();

        format_loop:
        for (int i = 0; i < formats.length; i++) {
            String format = formats[i];

            if (format.equals("&"))
                return true;

            if (format.equals("@") || format.length() == upperInput.length()) {
                int vCounter = 0;

                for (int fCounter = 0; vCounter < upperInput.length() && fCounter < format.length(); fCounter++) {
                    char c = format.charAt(fCounter);
                    char v = upperInput.charAt(vCounter);

                    if (c == '$') {
                        return true;
                    } else if (c == '#') {
                        if (!(v >= '0' && v <= '9'))
                            continue format_loop;
                    } else if (c == '*') {
                        if (!(v >= 'A' && v <= 'Z'))
                            continue format_loop;
                    } else if (c == '?') {
                        boolean vIsNumeric = ((v >= '0' && v <= '9') ? true : false);
                        boolean vIsAlphabet = ((v >= 'A' && v <= 'Z') ? true : false);

                        if (vIsNumeric == false && vIsAlphabet == false)
                            continue format_loop;
                    } else if (c == '@') {
                        if (((v >= '0' && v <= '9') || (v == '(') || (v == ')') || (v == '-') || (v == ' ') || (v == '+'))) {
                            --fCounter;
                        } else {
                            continue format_loop;
                        }
                    } else {
                        // Unlike format, a literal here must be typed, so a missing space or dash
                        // fails the pattern.
                        if (v != c) {
                            continue format_loop;
                        }
                    }

                    vCounter++;
                }

                if (vCounter == upperInput.length())
                    return true;
            }
        }

        return false;
    }

    /**
     * Upper-casing first lets the '*' slots in format test letters as 'A' to 'Z'.
     */
    protected String strip(String input, String country) {
        input = input.toUpperCase();
        String ret = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (canBeInputByPhonePad(c, country))
                ret += c;
        }

        return ret;
    }

    /**
     * Lets every character through for "de" and "it", and a space for "gb" and "ie". Dashes,
     * brackets and plus signs pass when RegionHelper reports UK or IE. Plus, '*', '#', digits and
     * upper-case letters pass for every key.
     */
    protected boolean canBeInputByPhonePad(char c, String country) {
        if (country.equals("de"))
            return true;

        if (country.equals("it"))
            return true;

        if ((country.equals("gb") || country.equals("ie")) && c == ' ')
            return true;

        if ((RegionHelper.isUK() || RegionHelper.isIE()) && (c == '-' || c == '(' || c == ')' || c == '+'))
            return true;

        if (c == '+' || c == '*' || c == '#')
            return true;

        if (c >= '0' && c <= '9')
            return true;

        if (c >= 'A' && c <= 'Z')
            return true;

        return false;
    }
}
