/*
 * Converts Japanese display strings into the current language using lookup tables that the caller
 * registers. The language index (0 for Japanese, 1 for others) is worked out once, from
 * GameConfig.locale or else the default locale, and then cached. localize searches the flat pairs
 * table, while localizeText uses bucketedPairs, which groups the keys by length. Both setters
 * change the caller's arrays in place, replacing backslashes with U+00A5.
 */
package ralrarex.android.resource;

import java.util.Locale;
import java.util.Vector;
import ralrarex.config.GameConfig;

/**
 * 英字表示対応
 */
public final class Localizer {

    private static String [][] pairs;
    private static String [][][] bucketedPairs;

    // 0:日本語ロケール
    // 1:日本語以外のロケール
    private static int languageIndex = -1;
    /**
     * The array is indexed by the language index, so the order must stay Japanese then English.
     */
    private static String[] lprojNames = {
	    "Japanese.lproj", "English.lproj"
	};


    /**
     * ロケールが日本語なら0、それ以外なら1を返す
     */
    private static int localeIndex(Locale locale) {
        // Only ja_JP and plain ja match. Any other locale, including another Japanese region,
        // gives 1.
        if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) return 0;
        return 1;
    }

    /**
     * 日本語かどうか
     */
    public static boolean isJapanese() {
        return currentLanguageIndex() == 0;
    }

    /**
     * 現在有効な言語名 (英数字)を返す
     */
    public static String getLprojName() {
    	return lprojNames[currentLanguageIndex()];
    }

    /**
     * 現在有効な言語インデクスを返す.
     */
    private static int currentLanguageIndex() {
    	int index;
        // Once set, the cached index never changes, so later changes to GameConfig.locale have no
        // effect.
        if (languageIndex != -1) {
            index = languageIndex;
        }
        else {
	        if (GameConfig.locale == null) {
	            languageIndex = localeIndex(Locale.getDefault());
	        }
	        else {
	            languageIndex = localeIndex(GameConfig.locale);
	        }
	        index = languageIndex;
        }
        return index;
    }

    /**
     * 日本語のテキストを、現在有効な言語に変換したものを返す。
     */
    public static String localizeText(String text) {

        // 日本語の場合も U+005C をU+00A5とみなして処理する
        text = StringUtils.replace(text, "\\", "\u00a5");
        
        // 文字コード8(BS)があれば置換して返す。
        if(text.indexOf(8) != -1) {
        	// BSがある場合は置換して返す
        	text = StringUtils.replace(text, "\b", "");
        } else if (bucketedPairs != null) {
        	// Each tab-separated segment is looked up on its own, and the results are joined again
        	// with tabs.
        	if (text.contains("\t")) {
        		String[] segments = StringUtils.split(text, "\t", true);
        		String buf = "";
        		for (int i = 0; i < segments.length; i++) {
        			if (i != 0) {
        				buf = buf + "\t";
        			}
        			buf = buf + lookupBucketed(segments[i]);
        		}
        		return buf;
        	} else {
        		// BSがない場合は対応表と照合して検索
		        String result = lookupBucketed(text);
		        // lookupBucketed returns the same reference when nothing matches, so the reference
		        // compare detects a hit. A second attempt uses the key form in which line breaks
		        // are written as "<br>".
		        if (result != text) {
		        	return result;
		        }
		        result = StringUtils.replace(text, "\n", "<br>");
		        String result2 = lookupBucketed(result);
		        if (result2 != result) {
		        	return result2;
		        }
        	}
        }
        // Text with a backspace comes back with the backspaces removed and is never looked up.
        // Without a table, it comes back with only backslashes replaced.
        return text;
    }

    public static void setBucketedPairs(String[][] kvs) {
        bucketedPairs = null;
        if (kvs == null) {
            return;
        }

        // 最大文字数を求める
        int maxLengthOfWord = 0;
        for (int i = 0; i < kvs.length; ++i) {
            if (maxLengthOfWord < kvs[i][0].length()) {
                maxLengthOfWord = kvs[i][0].length();
            }
        }

        // The bucket index is the key length, so the array needs maxLengthOfWord + 1 slots. An
        // empty table gives a single empty slot.
        Vector[] pairsBucket = new Vector[maxLengthOfWord + 1];
        for (int i = 0; i < kvs.length; ++i) {
            int len = kvs[i][0].length();
            if (pairsBucket[len] == null) {
                pairsBucket[len] = new Vector();
            }
            pairsBucket[len].add(kvs[i]);

            // A backslash and U+00A5 are both one char, so replacing after bucketing keeps each
            // key in the right length bucket. The bucket holds this same array, so it sees the
            // new strings. Keys are replaced in every language, as localizeText replaces the text.
            kvs[i][0] = StringUtils.replace(kvs[i][0], "\\", "\u00a5");
            // 日本語以外の場合は U+005C を U+00A5 に置換する
            if (!isJapanese()) {
                // In Japanese, values keep their backslashes. Calling isJapanese here may also fix
                // the cached language.
                kvs[i][1] = StringUtils.replace(kvs[i][1], "\\", "\u00a5");
            }
        }

        // Vector[] --> String[][][] へ変換して終わり
        bucketedPairs = new String[pairsBucket.length][][];
        for (int i = 0; i < bucketedPairs.length; ++i) {
            if (pairsBucket[i] != null) {
                bucketedPairs[i] = new String[pairsBucket[i].size()][];
                for (int j = 0; j < bucketedPairs[i].length; ++j) {
                    bucketedPairs[i][j] = (String[]) pairsBucket[i].elementAt(j);
                }
            }
        }
    }

    private static String lookupBucketed(String text) {
        int msglen = text.length();
        // A text longer than every key, or a length with no bucket, is returned unchanged. Within
        // a bucket the first equal key wins, so for a duplicate key the earlier pair is used.
        if (bucketedPairs.length <= msglen || bucketedPairs[msglen] == null) {
            return text;
        }
        
        for (int i = 0; i < bucketedPairs[msglen].length; ++i) {
            if (text.equals(bucketedPairs[msglen][i][0])) {
                return bucketedPairs[msglen][i][1];
            }
        }
        return text;
    }



    /**
     * 対応表に登録された文字列を、対応する文字列に変換して返します。
     * 登録がなければそのまま返します。
     */
    public static String localize(String msg) {
        if (pairs == null) return msg;
        // This is a linear, exact search, and the first matching pair wins.
        for (int i=0; i<pairs.length; i++) {
            if (msg.equals(pairs[i][0])) {
                return pairs[i][1];
            }
        }
        return msg;
    }

    /**
     * 対応表を登録します。U+005C は U+00A5 に置換されます。
     */
    public static void setPairs(String[][] pairs) {
    	// The table is stored by reference and then changed in place, so the caller's array sees
    	// the replaced strings.
    	Localizer.pairs = pairs;
        if (pairs != null) {
            for (int i=0; i<pairs.length; i++) {
                pairs[i][0] = StringUtils.replace(pairs[i][0], "\\", "\u00a5"); 
                pairs[i][1] = StringUtils.replace(pairs[i][1], "\\", "\u00a5");
            }
        }
    }

}
