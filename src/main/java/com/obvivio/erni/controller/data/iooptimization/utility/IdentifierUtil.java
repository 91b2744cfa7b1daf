package com.obvivio.erni.controller.data.iooptimization.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that quote names when SQL needs it, strip quotes, and build names that do not
 * clash with existing ones. A quoted name has its inner quotes doubled.
 */
public class IdentifierUtil
{
    
    static String[] keywordArray = new String[]
    {"ALL",  "AND",        "ANY",       "AS",     "ASC", "AVG", "BETWEEN", "BY",  "CASE",  "CAST", "COUNT", "DECIMAL", "DEC", "DESC", "DISTINCT", "DOUBLE",
    "ELSE",  "END",        "ESCAPE",    "EXISTS", "FALSE",   "FROM", "GROUP",   "HAVING", "IN",   "INT",   "INTEGER", "IS", "LIKE", "MAX", "MIN",   "NOT",   "NULL", "OR", "ORDER",  "PRAGMA", "PRECISION", "SELECT",
    "SUM",   "THEN",       "TIMESTAMP", "TRUE",   "UNION",   "VARCHAR", "WHEN",   "WITH",   "WHERE", "JOIN", "LEFT", "OUTER", "MERGE",   "INNER", "DEPENDENT", "NL", "ON"};
    /**
     * Holds keywordArray in upper case, so lookups must upper-case the candidate first. It is
     * filled once by the static block below and not changed elsewhere in this class.
     */
    static Set keywords = new HashSet();
    static
    {
        keywords.addAll(Arrays.asList(keywordArray));
    }
    /**
     * Returns the normalized identifier.<br>
     * Identifiers used in SQL must follow the rules stated as below: <br>
     * <br>
     * 1. Start with a letter.
     * Remainder: a letter, digit, or special character.<br>
     * (Refer {@link #isBaseChar BaseChar},
     * {@link #isIdeographic Ideographic},
     * {@link #isDigit Digit},
     * {@link #isCombiningChar CombiningChar},
     * {@link #isExtender Extender} definitions.)<br>
     * <br>
     * 2. Cannot be a reserved word.<br>
     * (Refer {@link #keywords SQL Keywords})<br>
     * <br>
     * 3. If an identifier does not follow the above rules, the quote mark ("") is added.<br>
     *	  Otherwise, identifier is returned as-is.
     * @param string an original identifier
     * @return a normalized identifier
     */
    public static String getNormalizedIdentifier(String string)
    {
        // Returns early because isValidIdentifier asserts a non-empty string and reads charAt(0);
        // null is not accepted and throws.
        if (string.length() == 0)
            return string;
        
        // A fully quoted string whose inner quotes are all doubled counts as valid here, so an
        // already quoted identifier is not quoted a second time.
        if (!isValidIdentifier(string))
        {
            return quoteIdentifier(string);
        }
        
        // The identifier starts and ends with a quote.
        // If the content inside the quotes is a valid identifier, remove the quotes.
        if (string.length() > 1
        && string.charAt(0) == '\"' && string.charAt(string.length() - 1) == '\"')
        {
            String s = string.substring(1, string.length() - 1);
            // Quotes are dropped only when the content is a plain identifier and not a keyword:
            // quoted abc becomes abc, while quoted ORDER and quoted "a b" keep their quotes.
            if (isValidIdentifier(s)
            && !keywords.contains(s.toUpperCase()))
            {
                return s;
            }
        }
        
        // The keyword match ignores case, so order comes back as "order" in quotes.
        if (keywords.contains(string.toUpperCase()))
        {
            return quoteIdentifier(string);
        }
        
        return string;
    }

    public static String removeQuotes(String string)
    {
        if (string == null || string.length() == 0)
            return string;
        
        // Strings that are neither plain identifiers nor properly escaped quoted ones are returned
        // unchanged.
        if (!isValidIdentifier(string))
            return string;
        
        if (string.length() > 1 && string.charAt(0) == '\"' && string.charAt(string.length() - 1) == '\"')
        {
            // Reverses quoteIdentifier: the quoted form of a""b becomes a"b.
            return string.substring(1, string.length() - 1).replaceAll("\"\"", "\"");
        }
        return string;        
    }
    
    
    public static String addQuotes(String string)
    {
        int length = string.length();
        
        // Unlike getNormalizedIdentifier, this quotes an already quoted string again and does not
        // check keywords. Example: "a" in quotes becomes """a""" and abc is returned as is. An
        // empty string throws on charAt(0).
        if ((string.charAt(0) == '\"' && string.charAt(length - 1) == '\"')
        || (!isValidIdentifier(string))) 
        {
            return quoteIdentifier(string);
        }
        
        return string;
    }
    
    /**
     * This method calls
     * 	{@link #getUniqueIdentifier(String, String[], String, boolean)}
     * method with a prefix set to "id".
     * <br>Like the below:
     * <pre>
     *		getUniqueIdentifier(name, existingnames, "id");
     * </pre>
     * @param name  string value
     * @param existingNames  existing names array
     * @return  a unique identifier
     */
            
    public static String getUniqueIdentifier(String name, String[] existingNames)
    {
        // removeInvalids is true, so invalid characters are dropped and the result is never
        // quoted.
        return getUniqueIdentifier(name, existingNames, "id", true);
    }
    
    /**
     * This method calls
     * 	{@link #getUniqueIdentifier(String, String[], String, boolean)}
     * method with a prefix set to an empty string, without removing invalid characters.
     * <br>Like the below:
     * <pre>
     *		getUniqueIdentifier(name, existingnames, "", false);
     * </pre>
     * @param name string value
     * @param existingNames existing names array
     * @return a unique identifier
     */
    public static String deduplicateIdentifier(String name, String[] existingNames)
    {
        // removeInvalids is false, so the name is normalized and may come back quoted; the empty
        // prefix is never used on this path.
        return getUniqueIdentifier(name, existingNames, "", false);
    }

    /**
     * This method calls
     * 	{@link #getUniqueIdentifier(String, String[], String, boolean)}
     * method with dynamically invalid characters are removed.
     * @param name string value
     * @param existingNames existing names array
     * @param prefix a prefix for an identifier. Default is "id". 
     * @return a unique identifier
     */
    public static String getUniqueIdentifier(String name, String[] existingNames, String prefix)
    {
        // Like the two-argument form, the result is never quoted because invalid characters are
        // dropped.
        return getUniqueIdentifier(name, existingNames, prefix, true);
    }
    
    /**
     * This method returns a unique identifier.<br>
     * If the name is not duplicated, name is returned.<br>
     * Otherwise, "_1", "_2", ... is added to the name.<br>
     *<br>
     * It unquotes the beginning quote mark (") and returns name without any quote mark (")
     * after checking for duplication. The quote mark (") is attached if it was so before.
     * @param name string value
     * @param existingNames existing names array
     * @param prefix a prefix for an identifier. Default is "id". 
     * @param removeInvalids if removeInvalids is true, invalid characters are removed before adding unique number, otherwise not removing invalid characters.
     * @return a unique identifier
     */
    protected static String getUniqueIdentifier(String name, String[] existingNames, String prefix, boolean removeInvalids)
    {            
        // removeInvalidChars never keeps a quote, so only the normalizing path can return a quoted
        // identifier.
        String identifier = (removeInvalids)? (removeInvalidChars(name, prefix)): getNormalizedIdentifier(name);
        
        // The name must yield at least one character; charAt(0) below throws otherwise.
        assert identifier.length() > 0;
        
        boolean bHasQuote = false;
        
        // Drops the surrounding quotes; doubled inner quotes stay doubled, matching how
        // getFilteredNames strips the existing names.
        if (identifier.charAt(0) == '\"')
        {
            identifier = identifier.substring(1, identifier.length() - 1);
            bHasQuote = true;
        }
        
        // Quoted and unquoted names are kept apart: a quoted identifier is compared only with
        // quoted existing names, an unquoted one only with unquoted names.
        String convIdentifier = getUniqueIdentifier(identifier, getFilteredNames(existingNames, bHasQuote));
        
        if (bHasQuote)
        {
            // Re-quoting keeps the result in the input's form, e.g. "a b" in quotes with an
            // existing quoted "a b" becomes "a b_1" in quotes.
            convIdentifier = '\"' + convIdentifier + '\"';
        }
        
        return convIdentifier;
    }
    
    
    /**
     * Appends the smallest unused positive suffix, but only when a name equal to identifier
     * (ignoring case) already exists; otherwise identifier is returned unchanged even if suffixed
     * names exist. Example: existing "col", "COL_1", "col_3" gives "col_2"; existing "col",
     * "col_1", "col_2" gives "col_3"; existing "col_1" alone gives "col".
     */
    private static String getUniqueIdentifier(String identifier, List filteredNames)
    {
        boolean hasLiteral = false;
        int iLength = identifier.length();
        Collection numbers = new ArrayList();
        
        // Extract digits from the list of filteredNames
        for (Iterator it = filteredNames.iterator(); it.hasNext();)
        {
            String s = (String)(it.next());
            
            if (s == null)
            {
                continue;
            }
            // The length test keeps the substring in range, and the prefix match ignores case, so
            // "COL_2" counts as a suffix of "col".
            int sLength = s.length();
            
            // Search only if s is at least as long as the current identifier.
            if (sLength < iLength
            || !(identifier.equalsIgnoreCase(s.substring(0, iLength))))
            {
                continue;
            }
            
            // If s and identifier are exactly same, set the flag.
            if (sLength == iLength)
            {
                hasLiteral = true;
                continue;
            }
            
            // s is at least (identifier + "_" + 1 digit) long.
            if (sLength > (iLength + 1)
            && s.charAt(iLength) == '_')
            {
                // Only names of the form identifier + '_' + digits are counted; "col_" and
                // "col_2a" are ignored, and "col_02" counts as 2.
                int nDigit = 0;
                boolean hasDigit = true;
                
                // Search every character after 'identifier + _'.
                for (int iPos = iLength + 1; hasDigit && iPos < sLength; iPos++)
                {
                    char ch = s.charAt(iPos);
                    // Only ASCII '0' to '9' form a suffix here, although isDigit accepts other
                    // scripts' digits too, so names ending in those digits are not counted.
                    if (ch >= '0' && ch <= '9')
                    {
                        nDigit = nDigit * 10 + (ch - '0');
                    }
                    else
                    {
                        hasDigit = false;
                    }
                }
                
                if (hasDigit)
                {
                    // each suffix number is saved in the numbers collection
                    // to find a number that is not used yet.
                    numbers.add(Integer.valueOf(nDigit));
                }
            }
        }
        
        if (hasLiteral)
        {
            // Sort numbers
            Object[] nums = numbers.toArray();
            // Sorting makes the first index whose value exceeds its 1-based position mark the
            // smallest gap.
            Arrays.sort(nums);
            
            // Find the smallest unused suffix number.
            int maxNum = nums.length + 1;
            boolean maxIsFound = false; // No unused number has been found yet.
            
            for (int i = 0; !maxIsFound && i < nums.length; i++)
            {
                // Example: nums [1, 3]: at i=0, 1 < 1 fails; at i=1, 2 < 3 holds, so 2 is chosen.
                // With no gap, maxNum keeps nums.length + 1.
                if (i + 1 < ((Integer)(nums[i])).intValue())
                {
                    maxNum = i + 1;
                    maxIsFound = true;
                }
            }
            
            // The suffix goes on the unquoted form; the caller puts the quotes back.
            identifier += '_' + String.valueOf(maxNum);
        }
        
        return identifier;
    }
    
    
    // If isQuoted is true, returns the quoted names with their surrounding quotes removed;
    // otherwise returns the names that do not start with a quote mark (").
    // Null and empty names are skipped.
    private static List getFilteredNames(String[] strings, boolean isQuoted)
    {
        List filteredNames = new ArrayList();
        // A null array is treated as empty.
        int length = (strings != null)? strings.length: 0;
        for (int i = 0; i < length; i++)
        {
            if (strings[i] == null || strings[i].length() <= 0)
                continue;
            
            if (strings[i].charAt(0) == '\"')
            {
                // Names shorter than three characters, such as an empty pair of quotes, are
                // skipped, as are names that open with a quote but do not close with one.
                if (isQuoted && (strings[i].length() > 2
                && strings[i].charAt(strings[i].length() - 1) == '\"'))
                {
                    int sLength = strings[i].length();
                    filteredNames.add(strings[i].substring(1, sLength - 1));
                }
            }
            else if (!isQuoted)
            {
                filteredNames.add(strings[i]);
            }
        }
        
        return filteredNames;
    }
    
    
    /**
     * Keeps letters, digits, $, _, combining and extender characters, turns '.' into '_' and drops
     * everything else, including spaces and quotes. Keywords are not checked. Example: "1.2 x"
     * with prefix "id" gives "id_1_2x", "a.b" gives "a_b", "%%" gives "id".
     */
    public static String removeInvalidChars(String str, String prefix)
    {
        char ch;
        String result = "";
        int length = str.length();
        
        for(int i = 0; i < length; i++)
        {
            ch = str.charAt(i);
            
            if(isLetter(ch) || isDigit(ch) || isSpecialChar(ch))
            {
                result += ch;
            }
            else if(ch == '.')
            {
                result += "_";
            }
        }
        
        if(result.length() == 0)
            result = prefix;
        else
        {
            // The prefix is added when the result starts with a digit or special character. The
            // assertion below holds only when prefix is a non-empty plain identifier.
            if (!isLetter(result.charAt(0)))
                result = prefix + "_" + result;
        }
        
        assert isValidIdentifier(result);
        
        return result;
    }
    
    /**
     * Surrounds the name with quote marks, doubling any quote mark (") inside it.
     */
    private static String quoteIdentifier(String name)
    {
        // The regex matches a literal quote, so each quote is doubled: a"b becomes "a""b" in
        // quotes.
        return "\"" + name.replaceAll("\"","\"\"") + "\"";
    }
    
    /**
   	 * This method checks an identifier string.<br>
   	 * An identifier must follow the below rule.<br>
   	 * <br>
   	 * 1. Starts with one of the below characters.<br>
   	 *    BaseChar, Ideographic<br>
   	 * <br>
   	 * 2. Remainder may be a combination of the below characters.<br>
   	 *    BaseChar, Ideographic,<br>
   	 *    Digit<br>
   	 *    CombiningChar, Extender, Special Character ($, _)
   	 *    <br>
   	 * A quoted identifier is valid if every quote mark inside it is doubled.
   	 * @param string  original identifier
   	 * @return   true if an identifier is valid, otherwise false.
   	 */
    
    protected static boolean isValidIdentifier(String string)
    {
        // Callers must pass a non-empty string; charAt(0) throws otherwise.
        assert string.length() > 0;
        
        boolean bValid = true;
        int length = string.length();
        
        // A string made of one quote character passes both tests and is treated as a quoted
        // identifier with empty content.
        if (string.charAt(0) == '\"' && string.charAt(length - 1) == '\"') 
        {            
            for (int i = 1; i < length - 1; i++) 
            {
                if (!bValid)
                {
                    break;
                }
                if (string.charAt(i) == '\"') 
                {
                    // The second quote of a pair is consumed so the pair counts once; an inner
                    // quote followed by the closing quote or any other character makes the string
                    // invalid. Example: "a""b" is valid, "a"b" is not.
                    i++;
                    if (i >= length - 1 || string.charAt(i) != '\"') 
                    {
                        bValid = false;
                    }
                }
            }
        }
        else
        {
            // start from index 0
            for (int i = 0; i < length; i++)
            {
                if (!bValid)
                {
                    break;
                }
                // get character from string
                char ch = string.charAt(i);
                
                // Letters are allowed anywhere, digits and special characters only after the
                // first, so "a_1" is valid and "_a" or "1a" is not.
                if (isLetter(ch))
                continue;
                if (isDigit(ch) || isSpecialChar(ch))
                {
                    // An identifier cannot start with a digit or special character
                    if (i == 0)
                    {
                        bValid = false;
                    }
                }
                else
                {
                    bValid = false;
                }
            }
        }
        return bValid;
    }
    
    /**
     * Only letters may start a plain identifier.
     */
    private static boolean isLetter(char ch)
    {
        return (isBaseChar(ch) || isIdeographic(ch));
    }
    
    
    /**
   	 * Tests a character against the BaseChar production of the XML 1.0 specification.<br>
   	 * <br>
   	 * @param x a character to be tested
   	 * @return true if x is a BaseChar character, otherwise false.
   	 */
    private static boolean isBaseChar(char x)
    {
        // ASCII letters are tested first so the common case returns before scanning the table.
        if ('A' <= x && x <= 'Z') return true;
        if ('a' <= x && x <= 'z') return true;
        if ('\u00c0' <= x && x <= '\u00d6') return true;
        if ('\u00d8' <= x && x <= '\u00f6') return true;
        if ('\u00f8' <= x && x <= '\u00ff') return true;
        if ('\u0100' <= x && x <= '\u0131') return true;
        if ('\u0134' <= x && x <= '\u013e') return true;
        if ('\u0141' <= x && x <= '\u0148') return true;
        if ('\u014a' <= x && x <= '\u017e') return true;
        if ('\u0180' <= x && x <= '\u01c3') return true;
        if ('\u01cd' <= x && x <= '\u01f0') return true;
        if ('\u01f4' <= x && x <= '\u01f5') return true;
        if ('\u01fa' <= x && x <= '\u0217') return true;
        if ('\u0250' <= x && x <= '\u02a8') return true;
        if ('\u02bb' <= x && x <= '\u02c1') return true;
        if (x == '\u0386') return true;
        if ('\u0388' <= x && x <= '\u038a') return true;
        if (x == '\u038c') return true;
        if ('\u038e' <= x && x <= '\u03a1') return true;
        if ('\u03a3' <= x && x <= '\u03ce') return true;
        if ('\u03d0' <= x && x <= '\u03d6') return true;
        if (x == '\u03da') return true;
        if (x == '\u03dc') return true;
        if (x == '\u03de') return true;
        if (x == '\u03e0') return true;
        if ('\u03e2' <= x && x <= '\u03f3') return true;
        if ('\u0401' <= x && x <= '\u040c') return true;
        if ('\u040e' <= x && x <= '\u044f') return true;
        if ('\u0451' <= x && x <= '\u045c') return true;
        if ('\u045e' <= x && x <= '\u0481') return true;
        if ('\u0490' <= x && x <= '\u04c4') return true;
        if ('\u04c7' <= x && x <= '\u04c8') return true;
        if ('\u04cb' <= x && x <= '\u04cc') return true;
        if ('\u04d0' <= x && x <= '\u04eb') return true;
        if ('\u04ee' <= x && x <= '\u04f5') return true;
        if ('\u04f8' <= x && x <= '\u04f9') return true;
        if ('\u0531' <= x && x <= '\u0556') return true;
        if (x == '\u0559') return true;
        if ('\u0561' <= x && x <= '\u0586') return true;
        if ('\u05d0' <= x && x <= '\u05ea') return true;
        if ('\u05f0' <= x && x <= '\u05f2') return true;
        if ('\u0621' <= x && x <= '\u063a') return true;
        if ('\u0641' <= x && x <= '\u064a') return true;
        if ('\u0671' <= x && x <= '\u06b7') return true;
        if ('\u06ba' <= x && x <= '\u06be') return true;
        if ('\u06c0' <= x && x <= '\u06ce') return true;
        if ('\u06d0' <= x && x <= '\u06d3') return true;
        if (x == '\u06d5') return true;
        if ('\u06e5' <= x && x <= '\u06e6') return true;
        if ('\u0905' <= x && x <= '\u0939') return true;
        if (x == '\u093d') return true;
        if ('\u0958' <= x && x <= '\u0961') return true;
        if ('\u0985' <= x && x <= '\u098c') return true;
        if ('\u098f' <= x && x <= '\u0990') return true;
        if ('\u0993' <= x && x <= '\u09a8') return true;
        if ('\u09aa' <= x && x <= '\u09b0') return true;
        if (x == '\u09b2') return true;
        if ('\u09b6' <= x && x <= '\u09b9') return true;
        if ('\u09dc' <= x && x <= '\u09dd') return true;
        if ('\u09df' <= x && x <= '\u09e1') return true;
        if ('\u09f0' <= x && x <= '\u09f1') return true;
        if ('\u0a05' <= x && x <= '\u0a0a') return true;
        if ('\u0a0f' <= x && x <= '\u0a10') return true;
        if ('\u0a13' <= x && x <= '\u0a28') return true;
        if ('\u0a2a' <= x && x <= '\u0a30') return true;
        if ('\u0a32' <= x && x <= '\u0a33') return true;
        if ('\u0a35' <= x && x <= '\u0a36') return true;
        if ('\u0a38' <= x && x <= '\u0a39') return true;
        if ('\u0a59' <= x && x <= '\u0a5c') return true;
        if (x == '\u0a5e') return true;
        if ('\u0a72' <= x && x <= '\u0a74') return true;
        if ('\u0a85' <= x && x <= '\u0a8b') return true;
        if (x == '\u0a8d') return true;
        if ('\u0a8f' <= x && x <= '\u0a91') return true;
        if ('\u0a93' <= x && x <= '\u0aa8') return true;
        if ('\u0aaa' <= x && x <= '\u0ab0') return true;
        if ('\u0ab2' <= x && x <= '\u0ab3') return true;
        if ('\u0ab5' <= x && x <= '\u0ab9') return true;
        if (x == '\u0abd') return true;
        if (x == '\u0ae0') return true;
        if ('\u0b05' <= x && x <= '\u0b0c') return true;
        if ('\u0b0f' <= x && x <= '\u0b10') return true;
        if ('\u0b13' <= x && x <= '\u0b28') return true;
        if ('\u0b2a' <= x && x <= '\u0b30') return true;
        if ('\u0b32' <= x && x <= '\u0b33') return true;
        if ('\u0b36' <= x && x <= '\u0b39') return true;
        if (x == '\u0b3d') return true;
        if ('\u0b5c' <= x && x <= '\u0b5d') return true;
        if ('\u0b5f' <= x && x <= '\u0b61') return true;
        if ('\u0b85' <= x && x <= '\u0b8a') return true;
        if ('\u0b8e' <= x && x <= '\u0b90') return true;
        if ('\u0b92' <= x && x <= '\u0b95') return true;
        if ('\u0b99' <= x && x <= '\u0b9a') return true;
        if (x == '\u0b9c') return true;
        if ('\u0b9e' <= x && x <= '\u0b9f') return true;
        if ('\u0ba3' <= x && x <= '\u0ba4') return true;
        if ('\u0ba8' <= x && x <= '\u0baa') return true;
        if ('\u0bae' <= x && x <= '\u0bb5') return true;
        if ('\u0bb7' <= x && x <= '\u0bb9') return true;
        if ('\u0c05' <= x && x <= '\u0c0c') return true;
        if ('\u0c0e' <= x && x <= '\u0c10') return true;
        if ('\u0c12' <= x && x <= '\u0c28') return true;
        if ('\u0c2a' <= x && x <= '\u0c33') return true;
        if ('\u0c35' <= x && x <= '\u0c39') return true;
        if ('\u0c60' <= x && x <= '\u0c61') return true;
        if ('\u0c85' <= x && x <= '\u0c8c') return true;
        if ('\u0c8e' <= x && x <= '\u0c90') return true;
        if ('\u0c92' <= x && x <= '\u0ca8') return true;
        if ('\u0caa' <= x && x <= '\u0cb3') return true;
        if ('\u0cb5' <= x && x <= '\u0cb9') return true;
        if (x == '\u0cde') return true;
        if ('\u0ce0' <= x && x <= '\u0ce1') return true;
        if ('\u0d05' <= x && x <= '\u0d0c') return true;
        if ('\u0d0e' <= x && x <= '\u0d10') return true;
        if ('\u0d12' <= x && x <= '\u0d28') return true;
        if ('\u0d2a' <= x && x <= '\u0d39') return true;
        if ('\u0d60' <= x && x <= '\u0d61') return true;
        if ('\u0e01' <= x && x <= '\u0e2e') return true;
        if (x == '\u0e30') return true;
        if ('\u0e32' <= x && x <= '\u0e33') return true;
        if ('\u0e40' <= x && x <= '\u0e45') return true;
        if ('\u0e81' <= x && x <= '\u0e82') return true;
        if (x == '\u0e84') return true;
        if ('\u0e87' <= x && x <= '\u0e88') return true;
        if (x == '\u0e8a') return true;
        if (x == '\u0e8d') return true;
        if ('\u0e94' <= x && x <= '\u0e97') return true;
        if ('\u0e99' <= x && x <= '\u0e9f') return true;
        if ('\u0ea1' <= x && x <= '\u0ea3') return true;
        if (x == '\u0ea5') return true;
        if (x == '\u0ea7') return true;
        if ('\u0eaa' <= x && x <= '\u0eab') return true;
        if ('\u0ead' <= x && x <= '\u0eae') return true;
        if (x == '\u0eb0') return true;
        if ('\u0eb2' <= x && x <= '\u0eb3') return true;
        if (x == '\u0ebd') return true;
        if ('\u0ec0' <= x && x <= '\u0ec4') return true;
        if ('\u0f40' <= x && x <= '\u0f47') return true;
        if ('\u0f49' <= x && x <= '\u0f69') return true;
        if ('\u10a0' <= x && x <= '\u10c5') return true;
        if ('\u10d0' <= x && x <= '\u10f6') return true;
        if (x == '\u1100') return true;
        if ('\u1102' <= x && x <= '\u1103') return true;
        if ('\u1105' <= x && x <= '\u1107') return true;
        if (x == '\u1109') return true;
        if ('\u110b' <= x && x <= '\u110c') return true;
        if ('\u110e' <= x && x <= '\u1112') return true;
        if (x == '\u113c') return true;
        if (x == '\u113e') return true;
        if (x == '\u1140') return true;
        if (x == '\u114c') return true;
        if (x == '\u114e') return true;
        if (x == '\u1150') return true;
        if ('\u1154' <= x && x <= '\u1155') return true;
        if (x == '\u1159') return true;
        if ('\u115f' <= x && x <= '\u1161') return true;
        if (x == '\u1163') return true;
        if (x == '\u1165') return true;
        if (x == '\u1167') return true;
        if (x == '\u1169') return true;
        if ('\u116d' <= x && x <= '\u116e') return true;
        if ('\u1172' <= x && x <= '\u1173') return true;
        if (x == '\u1175') return true;
        if (x == '\u119e') return true;
        if (x == '\u11a8') return true;
        if (x == '\u11ab') return true;
        if ('\u11ae' <= x && x <= '\u11af') return true;
        if ('\u11b7' <= x && x <= '\u11b8') return true;
        if (x == '\u11ba') return true;
        if ('\u11bc' <= x && x <= '\u11c2') return true;
        if (x == '\u11eb') return true;
        if (x == '\u11f0') return true;
        if (x == '\u11f9') return true;
        if ('\u1e00' <= x && x <= '\u1e9b') return true;
        if ('\u1ea0' <= x && x <= '\u1ef9') return true;
        if ('\u1f00' <= x && x <= '\u1f15') return true;
        if ('\u1f18' <= x && x <= '\u1f1d') return true;
        if ('\u1f20' <= x && x <= '\u1f45') return true;
        if ('\u1f48' <= x && x <= '\u1f4d') return true;
        if ('\u1f50' <= x && x <= '\u1f57') return true;
        if (x == '\u1f59') return true;
        if (x == '\u1f5b') return true;
        if (x == '\u1f5d') return true;
        if ('\u1f5f' <= x && x <= '\u1f7d') return true;
        if ('\u1f80' <= x && x <= '\u1fb4') return true;
        if ('\u1fb6' <= x && x <= '\u1fbc') return true;
        if (x == '\u1fbe') return true;
        if ('\u1fc2' <= x && x <= '\u1fc4') return true;
        if ('\u1fc6' <= x && x <= '\u1fcc') return true;
        if ('\u1fd0' <= x && x <= '\u1fd3') return true;
        if ('\u1fd6' <= x && x <= '\u1fdb') return true;
        if ('\u1fe0' <= x && x <= '\u1fec') return true;
        if ('\u1ff2' <= x && x <= '\u1ff4') return true;
        if ('\u1ff6' <= x && x <= '\u1ffc') return true;
        if (x == '\u2126') return true;
        if ('\u212a' <= x && x <= '\u212b') return true;
        if (x == '\u212e') return true;
        if ('\u2180' <= x && x <= '\u2182') return true;
        if ('\u3041' <= x && x <= '\u3094') return true;
        if ('\u30a1' <= x && x <= '\u30fa') return true;
        if ('\u3105' <= x && x <= '\u312c') return true;
        if ('\uac00' <= x && x <= '\ud7a3') return true;
        
        return '\uff61' <= x && x <= '\uff9f';
    }
    
    /**
   	 * Tests a character against the Ideographic production of the XML 1.0 specification.<br>
   	 * <br>
   	 * @param x a character to be tested
   	 * @return true if x is an Ideographic character, otherwise false.
   	 */
    private static boolean isIdeographic(char x)
    {
        return '\u4e00' <= x && x <= '\u9fa5'
                         || x == '\u3007'
                         || '\u3021' <= x && x <= '\u3029';
    }
    /**
   	 * Tests a character against the Digit production of the XML 1.0 specification.<br>
   	 * <br>
   	 * @param x a character to be tested
   	 * @return true if x is a Digit character, otherwise false.
   	 */
    private static boolean isDigit(char x)
    {
        if ('0' <= x && x <= '9') return true;
        if ('\u0660' <= x && x <= '\u0669') return true;
        if ('\u06f0' <= x && x <= '\u06f9') return true;
        if ('\u0966' <= x && x <= '\u096f') return true;
        if ('\u09e6' <= x && x <= '\u09ef') return true;
        if ('\u0a66' <= x && x <= '\u0a6f') return true;
        if ('\u0ae6' <= x && x <= '\u0aef') return true;
        if ('\u0b66' <= x && x <= '\u0b6f') return true;
        if ('\u0be7' <= x && x <= '\u0bef') return true;
        if ('\u0c66' <= x && x <= '\u0c6f') return true;
        if ('\u0ce6' <= x && x <= '\u0cef') return true;
        if ('\u0d66' <= x && x <= '\u0d6f') return true;
        if ('\u0e50' <= x && x <= '\u0e59') return true;
        if ('\u0ed0' <= x && x <= '\u0ed9') return true;
        
        return '\u0f20' <= x && x <= '\u0f29';
    }
    
    /**
     * These characters are accepted only after the first character of a plain identifier.
     */
    private static boolean isSpecialChar(char x)
    {
        // $(\u0024), _(\u005f) are only accepted as a special character,
        // besides combining characters and extenders
        return (x == '\u0024' || x == '\u005f' || isCombiningChar(x)|| isExtender(x));
    }
    
    private static boolean isSpecialCharForColumnBindingName(char x)
    {
        // accept the quotation mark(") in column binding name, such as t3.A, t2.B
        // accept ":" in column binding name, such as test : test 2, test:test2
        // accept space in column binding name when joining tables
        if(x == '\"' || x == '\u003a' || x == '\u005f' || x == ' ' || isCombiningChar(x)|| isExtender(x))
        {
            return true;
        }
        
        return false;
    }
    
    /**
   	 * Tests a character against the CombiningChar production of the XML 1.0 specification.<br>
   	 * <br>
   	 * @param x a character to be tested
   	 * @return true if x is a CombiningChar character, otherwise false.
   	 */
    private static boolean isCombiningChar(char x)
    {
        if ('\u0300' <= x && x <= '\u0345') return true;
        if ('\u0360' <= x && x <= '\u0361') return true;
        if ('\u0483' <= x && x <= '\u0486') return true;
        if ('\u0591' <= x && x <= '\u05a1') return true;
        if ('\u05a3' <= x && x <= '\u05b9') return true;
        if ('\u05bb' <= x && x <= '\u05bd') return true;
        if (x == '\u05bf') return true;
        if ('\u05c1' <= x && x <= '\u05c2') return true;
        if (x == '\u05c4') return true;
        if ('\u064b' <= x && x <= '\u0652') return true;
        if (x == '\u0670') return true;
        if ('\u06d6' <= x && x <= '\u06dc') return true;
        if ('\u06dd' <= x && x <= '\u06df') return true;
        if ('\u06e0' <= x && x <= '\u06e4') return true;
        if ('\u06e7' <= x && x <= '\u06e8') return true;
        if ('\u06ea' <= x && x <= '\u06ed') return true;
        if ('\u0901' <= x && x <= '\u0903') return true;
        if (x == '\u093c') return true;
        if ('\u093e' <= x && x <= '\u094c') return true;
        if (x == '\u094d') return true;
        if ('\u0951' <= x && x <= '\u0954') return true;
        if ('\u0962' <= x && x <= '\u0963') return true;
        if ('\u0981' <= x && x <= '\u0983') return true;
        if (x == '\u09bc') return true;
        if (x == '\u09be') return true;
        if (x == '\u09bf') return true;
        if ('\u09c0' <= x && x <= '\u09c4') return true;
        if ('\u09c7' <= x && x <= '\u09c8') return true;
        if ('\u09cb' <= x && x <= '\u09cd') return true;
        if (x == '\u09d7') return true;
        if ('\u09e2' <= x && x <= '\u09e3') return true;
        if (x == '\u0a02') return true;
        if (x == '\u0a3c') return true;
        if (x == '\u0a3e') return true;
        if (x == '\u0a3f') return true;
        if ('\u0a40' <= x && x <= '\u0a42') return true;
        if ('\u0a47' <= x && x <= '\u0a48') return true;
        if ('\u0a4b' <= x && x <= '\u0a4d') return true;
        if ('\u0a70' <= x && x <= '\u0a71') return true;
        if ('\u0a81' <= x && x <= '\u0a83') return true;
        if (x == '\u0abc') return true;
        if ('\u0abe' <= x && x <= '\u0ac5') return true;
        if ('\u0ac7' <= x && x <= '\u0ac9') return true;
        if ('\u0acb' <= x && x <= '\u0acd') return true;
        if ('\u0b01' <= x && x <= '\u0b03') return true;
        if (x == '\u0b3c') return true;
        if ('\u0b3e' <= x && x <= '\u0b43') return true;
        if ('\u0b47' <= x && x <= '\u0b48') return true;
        if ('\u0b4b' <= x && x <= '\u0b4d') return true;
        if ('\u0b56' <= x && x <= '\u0b57') return true;
        if ('\u0b82' <= x && x <= '\u0b83') return true;
        if ('\u0bbe' <= x && x <= '\u0bc2') return true;
        if ('\u0bc6' <= x && x <= '\u0bc8') return true;
        if ('\u0bca' <= x && x <= '\u0bcd') return true;
        if (x == '\u0bd7') return true;
        if ('\u0c01' <= x && x <= '\u0c03') return true;
        if ('\u0c3e' <= x && x <= '\u0c44') return true;
        if ('\u0c46' <= x && x <= '\u0c48') return true;
        if ('\u0c4a' <= x && x <= '\u0c4d') return true;
        if ('\u0c55' <= x && x <= '\u0c56') return true;
        if ('\u0c82' <= x && x <= '\u0c83') return true;
        if ('\u0cbe' <= x && x <= '\u0cc4') return true;
        if ('\u0cc6' <= x && x <= '\u0cc8') return true;
        if ('\u0cca' <= x && x <= '\u0ccd') return true;
        if ('\u0cd5' <= x && x <= '\u0cd6') return true;
        if ('\u0d02' <= x && x <= '\u0d03') return true;
        if ('\u0d3e' <= x && x <= '\u0d43') return true;
        if ('\u0d46' <= x && x <= '\u0d48') return true;
        if ('\u0d4a' <= x && x <= '\u0d4d') return true;
        if (x == '\u0d57') return true;
        if (x == '\u0e31') return true;
        if ('\u0e34' <= x && x <= '\u0e3a') return true;
        if ('\u0e47' <= x && x <= '\u0e4e') return true;
        if (x == '\u0eb1') return true;
        if ('\u0eb4' <= x && x <= '\u0eb9') return true;
        if ('\u0ebb' <= x && x <= '\u0ebc') return true;
        if ('\u0ec8' <= x && x <= '\u0ecd') return true;
        if ('\u0f18' <= x && x <= '\u0f19') return true;
        if (x == '\u0f35') return true;
        if (x == '\u0f37') return true;
        if (x == '\u0f39') return true;
        if (x == '\u0f3e') return true;
        if (x == '\u0f3f') return true;
        if ('\u0f71' <= x && x <= '\u0f84') return true;
        if ('\u0f86' <= x && x <= '\u0f8b') return true;
        if ('\u0f90' <= x && x <= '\u0f95') return true;
        if (x == '\u0f97') return true;
        if ('\u0f99' <= x && x <= '\u0fad') return true;
        if ('\u0fb1' <= x && x <= '\u0fb7') return true;
        if (x == '\u0fb9') return true;
        if ('\u20d0' <= x && x <= '\u20dc') return true;
        if (x == '\u20e1') return true;
        if ('\u302a' <= x && x <= '\u302f') return true;
        if (x == '\u3099') return true;
        
        return x == '\u309a';
    }
    /**
   	 * Tests a character against the Extender production of the XML 1.0 specification.<br>
   	 * <br>
   	 * @param x a character to be tested
   	 * @return true if x is an Extender character, otherwise false.
   	 */
    private static boolean isExtender(char x)
    {
        if ('\u00b7' == x) return true;
        if ('\u02d0' == x) return true;
        if ('\u02d1' == x) return true;
        if ('\u0387' == x) return true;
        if ('\u0640' == x) return true;
        if ('\u0e46' == x) return true;
        if ('\u0ec6' == x) return true;
        if ('\u3005' == x) return true;
        if ('\u3031' <= x && x <= '\u3035') return true;
        if ('\u309d' <= x && x <= '\u309e') return true;        
        return '\u30fc' <= x && x <= '\u30fe';
    }
}
