/*
 * Reads a packed archive (header, entry names, offsets, sizes, flags, then one data blob) into
 * memory, from a .dat file found from a base path or from a byte array. Every lookup first tries a
 * loose file at basePath plus the name, then falls back to a case-insensitive search of the
 * archive's names through findEntry. Each entry in the blob starts with a 4-byte big-endian length
 * followed by its bytes. Entries flagged as compressed are refused. After release, the tables and
 * basePath are null, so lookups find nothing.
 */
package ralrarex.android.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import ralrarex.android.data.AssetLookup;
import ralrarex.android.data.AssetReader;
import ralrarex.config.GameConfig;

public final class DatArchive
{

  private String basePath;

  // メンバ変数: ロード
  private String[] names;
  private int[] offsets;
  private int[] sizes;
  private byte[] flags;
  private byte[] data;

  // コンストラクタ
  public DatArchive(String jarPath)
  {
    this.basePath = jarPath;
    if (!this.basePath.endsWith("/"))
      this.basePath += "/";

    // JARリソースのロード
    String jarFile = this.basePath.substring(0, this.basePath.length() - 1) + ".dat";
    // For jarPath "foo", basePath is "foo/" and the candidates are "foo.dat" and "foo/foo.dat".
    // The first one that opens is loaded and the loop stops. If neither opens, names stays null
    // and every archive search returns -1.
    String[] jarFiles = new String[] { jarFile, this.basePath + jarFile };	// 相対または絶対パス指定への対応
    for (int i = 0; i < jarFiles.length; i++)
    {
      InputStream is = openStream(jarFiles[i]);
      if (is != null)
      {
        try
        {
          load(is);
        }
        finally
        {
          if (is != null)
            try
            {
              is.close();
            }
            catch (IOException ee)
            {
              // A failure to close is rethrown unchecked, so the constructor declares no checked
              // exception.
              throw sneakyThrow(ee);
            }
        }
        break;
      }
    }
  }

  // メモリ上のデータからロードするコンストラクタ
  public DatArchive(byte[] dat)
  {
    ByteArrayInputStream bais = null;
    try
    {
      bais = new ByteArrayInputStream(dat);
      load(bais);
    }
    finally
    {
      if (bais != null)
        try
        {
          bais.close();
        }
        catch (Exception e)
        {
        }
    }
  }

  // JARファイルのロード処理
  private void load(InputStream is)
  {

    // ヘッダ部分の読み込み（先頭の値は使用しない）
    StreamUtils.readInt(is);
    // The fields must be read in this order: an ignored int, the blob size, the entry count, then
    // per entry a length-prefixed name. Next come every offset, every size, one flag byte per
    // entry and the blob itself.
    int dataSize = StreamUtils.readInt(is);
    int numFiles = StreamUtils.readInt(is);
    this.names = new String[numFiles];
    this.offsets = new int[numFiles];
    this.sizes = new int[numFiles];
    this.flags = new byte[numFiles];

    // ファイル名リストの取得
    for (int i = 0; i < numFiles; i++)
    {
      byte[] tmp = StreamUtils.readBytes(is, StreamUtils.readInt(is));
      // The name bytes are decoded with the platform's default charset.
      this.names[i] = new String(tmp);
    }

    // インデクス情報の取得
    for (int i = 0; i < numFiles; i++)
      this.offsets[i] = StreamUtils.readInt(is);

    // ファイルサイズ一覧の取得
    for (int i = 0; i < numFiles; i++)
      this.sizes[i] = StreamUtils.readInt(is);

    // フラグ一覧の取得
    this.flags = StreamUtils.readBytes(is, this.flags.length);

    // データの読み込み
    this.data = StreamUtils.readBytes(is, dataSize);

  }

  // ファイルを検索する
  private int findEntry(String name)
  {
    // Names are trimmed and converted, and then each variant is tried in order. The first index
    // whose name matches ignoring case wins, so with duplicate names the earlier entry is
    // returned.
    if (name == null || this.names == null)
      return -1;
    
    // パス候補ごとに大文字小文字を無視して検索
    String path = GameConfig.convertAssetPath(name.trim());
    String[] paths = AssetLookup.variants(path);
    for (int ci = 0; ci < paths.length; ++ci) {
      String newName = paths[ci];
      for (int i = 0; i < this.names.length; i++)
      {
        if (newName.equalsIgnoreCase(this.names[i]))
          return i;
      }
    }
    return -1;
  }

  private InputStream openStream(String name)
  {
    InputStream is = null;

    // ファイル名の変換
    name = GameConfig.convertAssetPath(name);

    // JARリソースのロード
    try
    {
      // A leading "/" means a classpath resource. Otherwise AssetLookup opens the name. Any
      // exception leaves the result null.
      if (name.startsWith("/"))
        is = this.getClass().getResourceAsStream(name);
      else
        is = AssetLookup.openStream(name);
    }
    catch (Exception e)
    {
    }

    return is;
  }

  // ファイルが実在するか調べる
  private boolean existsAsResource(String name)
  {
    // ファイル名の変換
    name = GameConfig.convertAssetPath(name);

    boolean exists;
    if (name.startsWith("/"))
    {
      InputStream is = this.getClass().getResourceAsStream(name);
      exists = (is != null);
      if (is != null)
        try
        {
          is.close();
        }
        catch (Exception ee)
        {
        }
    }
    else
    {
      exists = false;
      try
      {
        exists = AssetLookup.exists(name);
      }
      catch (Exception e)
      {
      }
    }

    return exists;
  }

  public final InputStream getInputStream(String name)
  {

    InputStream result = null;
    
    // basePath 優先
    if (basePath != null) {
      result = openStream(basePath + name);
      if (result != null)
        return result;
    }
    
    // 存在しなければ datアーカイブから検索
    
    // エントリの検索
    int index = findEntry(name);
    if (index == -1)
      return null;

    // サイズの読み込み
    int size = ((this.data[this.offsets[index] + 0] & 0xff) << 24)
            | ((this.data[this.offsets[index] + 1] & 0xff) << 16) | ((this.data[this.offsets[index] + 2] & 0xff) << 8)
            | (((this.data[this.offsets[index] + 3] & 0xff) << 0));
    byte[] tmp = new byte[size];
    System.arraycopy(this.data, this.offsets[index] + 4, tmp, 0, size);

    // 圧縮データには未対応
    int bit = (this.flags[index] & 1);
    // Bit 0 of the flags marks compression. Such an entry with a nonzero size raises an unchecked
    // exception instead of returning data.
    if (bit != 0 && this.sizes[index] > 0)
      throw sneakyThrow(new Exception("JarInflater.getInputStream() 圧縮には対応していません"));

    result = new ByteArrayInputStream(tmp);

    return result;
  }

  // リソースの解放
  public final void release()
  {
    this.data = null;
    this.flags = null;
    this.sizes = null;
    this.offsets = null;
    this.names = null;
    this.basePath = null;
  }

  // リソースのファイルサイズを取得する
  public final long getSize(String name)
  {
    
    // basePath 優先
    if (basePath != null) {
      // A loose file's size is found by loading the whole file. An archive entry uses the sizes
      // table, not its in-blob length prefix.
      byte b[] = AssetReader.load(basePath + name);
      if (b != null)
        return b.length;
    }
    
    // エントリの検索
    int index = findEntry(name);
    if (index == -1)
      return -1;

    // サイズの読み込み
    return this.sizes[index];

  }

  public final String getBasePath()
  {
    return basePath;
  }

  public final boolean hasEntry(String name)
  {
    // When basePath is set, the loose file is checked first and then the archive, as
    // getInputStream and readBytes serve them. The path constructor always sets basePath; it is
    // null only after the byte-array constructor or after release.
    if (basePath != null)
    {
      return existsAsResource(basePath + name) || findEntry(name) != -1;
    }
    else
    {
      // エントリの検索
      return findEntry(name) != -1;
    }
  }

  // byte[] としてリソースを取得する
  public final byte[] readBytes(String filename)
  {
    byte[] b = null;
    
    // basePath 優先
    if (basePath != null)
    {
      b = AssetReader.load(basePath + filename);
      if (b != null)
        return b;
    }
    
    // A -1 size means the name is in neither place, so no stream is opened.
    if ((int)getSize(filename) == -1) {
      return null;
    }
    InputStream is = getInputStream(filename);
    if (is == null) {
      return null;
    }
   
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The stream is copied in 1024-byte chunks until read returns a negative count.
    byte[] buf = new byte[1024];
    try {
      while (true) {
        int n = is.read(buf);
        if (n < 0) {
          break;
        }
        baos.write(buf, 0, n);
      }
      b = baos.toByteArray();
    } catch (IOException e) {
      throw sneakyThrow(e);
    } finally {
      try {
        baos.close();
      } catch (Exception e) {
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }
    return b;
  }

  // 検査例外を宣言せずにそのまま送出する
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // At call sites, T is inferred as RuntimeException, so checked exceptions pass without a
    // throws clause. The return type lets callers write "throw sneakyThrow(e)" so the compiler
    // sees that the branch ends.
    throw (T) t;
  }

}
