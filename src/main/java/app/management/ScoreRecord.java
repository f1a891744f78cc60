package app.management;

import ralrarex.android.resource.StringUtils;

/**
 * Parses one tab-separated line: imageId, serial and linkType are required, and name and url
 * default to "". Fewer than three fields or non-numeric values throw.
 */
final class ScoreRecord {

   public int  imageId;
   public int  _serial;
   public int  linkType;
   public String                 name;
   public String                 url;

   public ScoreRecord(final String data) {
      super();
      final String[] token = StringUtils.split(data, "\t");
      this.imageId = Integer.parseInt(token[0]);
      this._serial = Integer.parseInt(token[1]);
      this.linkType = Integer.parseInt(token[2]);
      this.name = (3 < token.length) ? token[3] : "";
      // The "<pid>" placeholder is replaced with "46".
      this.url = (4 < token.length) ? StringUtils.replace(token[4], "<pid>", String.valueOf(46)) : "";
   }
}
