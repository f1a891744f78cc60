package app.management;

import ralrarex.android.resource.StringUtils;

/**
 * Parses one tab-separated line: score, serial and level are required, and name and message
 * default to "". Fewer than three fields or non-numeric values throw.
 */
final class ScoreRecord {

   public int  score;
   public int  _serial;
   public int  level;
   public String                 name;
   public String                 message;

   public ScoreRecord(final String data) {
      super();
      final String[] token = StringUtils.split(data, "\t");
      this.score = Integer.parseInt(token[0]);
      this._serial = Integer.parseInt(token[1]);
      this.level = Integer.parseInt(token[2]);
      this.name = (3 < token.length) ? token[3] : "";
      // The "<pid>" placeholder is replaced with "46".
      this.message = (4 < token.length) ? StringUtils.replace(token[4], "<pid>", String.valueOf(46)) : "";
   }
}
