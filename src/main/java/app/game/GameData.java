/*
 * Loads the game's bundled text and binary tables, keeps byte and string arrays in named record
 * stores, and measures and draws sprite frames for the Painter base class. Constructing a GameData
 * reads words.txt into the static words array and then calls initTables, which copies slices of it
 * into settingOptions and uiStrings, so those tables hold file text only after construction. Each
 * table loader opens a resource through openResource and reads counts and values with
 * DataInputStream; most begin with a big-endian int row count, and each returns whatever it built
 * before an IOException. The record-store readers and writers all go through accessRecordStore.
 * The frame measuring and drawing overrides add baseId to an id and send totals of 5000 and above
 * to CharacterSprite, and lower ones to the sprites array through slotMap.
 */
package app.game;

import app.canvas.Graphics;
import app.canvas.Image;
import app.main.MainApp;
import app.net2.CharacterSprite;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import app.recordstore.RecordStoreNotFoundException;
import app.ui.Painter;
import com.game.sprite.anim.FrameStrip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * All loaders, caches and tables are static and shared across instances; only the Painter
 * overrides read instance state, through baseId.
 */
public final class GameData extends Painter {
  public static String[] names;
  /**
   * Null until the first GameData is constructed, so getWord and initTables depend on that
   * constructor having run.
   */
  private static String[] words;

  public GameData() {
    // Each line drops the character just before its '\n', so "ab\r\ncd\r\n" yields "ab" and "cd";
    // text after the last '\n' is not stored.
    int i = 0;
    // The capacity is fixed, so words.txt may hold no more than 226 lines. Entries past the last
    // line stay null.
    words = new String[226];
    InputStream filein = openResource("/words.txt");
    try {
      // The whole resource is taken as available() bytes in a single read, so the buffer size
      // rests on what available() reports.
      byte[] buf = new byte[filein.available()];
      filein.read(buf);
      String text = new String(buf, "UTF-8");
      int lineStart = 0;
      // wordIndex is the same static cursor that initTables moves afterwards; here it counts the
      // lines stored.
      wordIndex = 0;
      for (i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '\n') {
          // A line with at most one character before '\n' gives i - 1 == lineStart or less, so it
          // is stored as "".
          if (i - 1 >= lineStart)
            words[wordIndex] = text.substring(lineStart, i - 1);
          else {
            words[wordIndex] = "";
          }
          lineStart = i + 1;
          wordIndex += 1;
        }
      }

      filein.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Must follow the parse, because initTables copies entries out of words.
    initTables();
  }

  /**
   * Shared cursor into words, used by the constructor while parsing and by initTables while
   * copying.
   */
  private static short wordIndex;
  /**
   * In each row, [0] picks a sprites entry and [1] is the frame handed to FrameStrip.draw. With no
   * rows, every non-negative low id measures 0 and draws nothing.
   */
  private static final byte[][] slotMap = new byte[0][];

  public static void reset() {
  }

  static void saveBytes(byte[] data, String name) {
    // A null data array writes nothing, because accessRecordStore acts in write mode only when buf
    // is non-null.
    accessRecordStore(false, data, name);
  }

  static void saveStrings(String[] strings, String name) {
    // A null array is ignored. Each string is written with writeUTF, a two-byte length followed by
    // modified UTF-8, which is the format loadStrings reads back.
    if (strings != null) {
      ByteArrayOutputStream byteout = new ByteArrayOutputStream();
      DataOutputStream dataout = new DataOutputStream(byteout);
      byte[] buf = null;
      try {
        for (int i = 0; i < strings.length; i++)
          dataout.writeUTF(strings[i]);
        buf = byteout.toByteArray();
        byteout.close();
        dataout.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // If an IOException left buf null, this call writes nothing.
      accessRecordStore(false, buf, name);
    }
  }

  /**
   * Reads the record of the named store when read is true, otherwise
   * recreates the store and writes buf into it.
   */
  private static byte[] accessRecordStore(boolean read, byte[] buf, String name) {
    // Any exception inside the try is swallowed, so a failed read returns null and a failed write
    // is silently lost.
    byte[] result = null;

    if ((buf != null) || (read)) {
      try {
        if (!read) {
          try {
            // Write mode starts from a fresh store, so the count check below normally takes the
            // addRecord branch; a missing store is not an error here.
            RecordStore.deleteRecordStore(name);
          } catch (RecordStoreNotFoundException e) {
          }
        }
        RecordStore rs = RecordStore
            .openRecordStore(name, true);

        // Read mode on an empty store leaves result null. With records present, read returns
        // getRecord() and write replaces the record with setRecord.
        if (rs.getNumRecords() == 0){
          if (!read)
            rs.addRecord(buf, buf.length);
        }else if (read)
          result = rs.getRecord();
        else {
          rs.setRecord(buf);
        }
        // Runs after both reads and writes.
        rs.commit();
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Maps each index to the matching uiStrings entry; a null array gives null, and an index outside
   * uiStrings throws.
   */
  public static final String[] toStrings(short[] indices) {
    if (indices == null)
      return null;
    String[] labels = new String[indices.length];
    for (int i = 0; i < indices.length; i++) {
      labels[i] = uiStrings[indices[i]];
    }
    return labels;
  }

  public static Image loadImage(String path) {
    Image img = null;
    try {
      // Returns null when decoding throws IOException.
      img = Image.decode(openResource(path));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * Copies words[7..29] row by row into the 23 settingOptions entries, then fills uiStrings in
   * order from words[71]. Words past the parsed lines are null, so a short words.txt leaves null
   * entries in these tables.
   */
  private static void initTables() {
    wordIndex = 7;
    for (int i = 0; i < settingOptions.length; i++) {
      for (int j = 0; j < settingOptions[i].length; j++) {
        settingOptions[i][j] = words[wordIndex];
        wordIndex = (short)(wordIndex + 1);
      }
    }
    wordIndex = 30;
    for (int i = 0; i < menuEntries.length; i++) {
      for (int j = 2; j < menuEntries[i].length; j++) {
        wordIndex = (short)(wordIndex + 1);
      }
    }

    // Whatever the loop above left in wordIndex, copying for uiStrings always restarts at 71.
    wordIndex = 71;
    for (int i = 0; i < uiStrings.length; i++) {
      uiStrings[i] = words[wordIndex];
      wordIndex = (short)(wordIndex + 1);
    }
  }

  public static String[] loadStrings(String name, int size) {
    // One slot per expected string; slots past what the record holds stay null.
    String[] vals = new String[size];

    byte[] buf = accessRecordStore(true, null, name);
    // A missing or empty record returns null rather than an array of nulls.
    if (buf != null) {
      int i = 0;
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DataInputStream dis = new DataInputStream(bais);
      while (i < size)
        try {
          // i is incremented before readUTF runs, and the first IOException (such as end of data)
          // stops the loop. For example, size 5 over a record holding 3 strings leaves vals[3] and
          // vals[4] null.
          vals[(i++)] = dis.readUTF();
        } catch (IOException e) {
          e.printStackTrace();
          break;
        }
    }else
      return null;
    return vals;
  }

  public static String readText(String path) {
    StringBuffer s = new StringBuffer();
    InputStream in = openResource(path);
    try {
      // The first four bytes of the resource are skipped before decoding starts.
      for (int i = 0; i < 4; i++) {
        in.read();
      }
      int c;
      // readChar returns -1 only at the end of the stream, which ends the loop.
      while ((c = readChar(in)) != -1) {
        s.append((char)c);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return s.toString();
  }

  /** Reads one UTF-8 encoded character, or returns -1 at the end of the stream. */
  private static int readChar(InputStream in) throws IOException {
    int c = in.read();
    if (c < 0x80)
      return c;
    if ((c & 0xE0) == 0xC0)
      return ((c & 0x1F) << 6) | (in.read() & 0x3F);
    // Any other lead byte is decoded as a three-byte sequence.
    return ((c & 0x0F) << 12) | ((in.read() & 0x3F) << 6) | (in.read() & 0x3F);
  }

  public static void deleteRecordStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  public static String getWord(int index) {
    // Indexes at or past the capacity log and return ""; in-range indexes past the parsed lines
    // return null.
    if (index >= words.length) {
      System.out.println("getWord() idx=" + index + " len=" + words.length);
      return "";
    }
    return words[index];
  }

  public static byte[] loadBytes(String name) {
    return accessRecordStore(true, null, name);
  }

  public static final String[] accountLabels = new String[] { "当乐", "乐乐号", "用户名" };

  public static final String[] platformLabels = new String[] { "九游", "九游ID", "用户名" };

  public static final String getUiString(int idx) {
    // Unlike getWord, this has no bounds check.
    return uiStrings[idx];
  }

  public static byte[] decodeTriplets(String src) {
    // The length must be a multiple of three, and at least 18 characters are needed because six
    // groups are always parsed.
    if (src == null || src.length() % 3 != 0) {
      return null;
    }
    // The last four entries are never parsed and stay 0 in the result.
    short[] buf = new short[10];
    for (int i = 0; i < 6; i++) {
      buf[i] = Short.parseShort(src.substring(i * 3, i * 3 + 3), 10);
    }
    // Joins group 3 (shifted left 10) with group 2 and splits the value into two bytes. For
    // example, groups 5 and 1 give 1024 | 5 = 1029, so res[2] = 4 and res[3] = 5 after the byte
    // casts.
    short h = (short)((buf[3] << 10 | buf[2]) >> 8);
    short l = (short)(buf[3] << 10 | buf[2]);
    buf[2] = h;
    buf[3] = l;

    byte[] res = new byte[buf.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = (byte)buf[i];
    }
    return res;
  }

  private static Random random = new Random();

  public static int randomBelow(int max) {
    // The shifts clear the sign bit, so the result is in 0..max-1. For example, nextInt -7 becomes
    // 2147483641, and % 10 gives 1. A max of 0 throws ArithmeticException.
    return (random.nextInt() << 1 >>> 1) % max;
  }

  public static final short[][] loadTileTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[][] res = null;
    try {
      // Each row is an int count of triples of shorts, flattened to 3 * count entries. After an
      // IOException, rows not yet reached stay null.
      final int size = input.readInt();
      res = new short[size][];
      for (int i = 0; i < size; i++) {
        final int s = input.readInt();
        final int n = 3;
        res[i] = new short[s * n];
        for (int j = 0; j < s; j++) {
          res[i][j * n] = input.readShort();
          res[i][j * n + 1] = input.readShort();
          res[i][j * n + 2] = input.readShort();
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static int nextRandom(int range) {
    // Java's % keeps the sign of nextInt, so the result ranges from -(range-1) to range-1.
    return random.nextInt() % range;
  }

  public static short[][] loadTileTable1(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[][] res = null;
    try {
      // Rows are fixed pairs of shorts after the int row count.
      final int size = input.readInt();
      res = new short[size][2];
      for (int i = 0; i < size; i++) {
        res[i][0] = input.readShort();
        res[i][1] = input.readShort();
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static byte[] loadSpellTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    byte[] res = null;
    try {
      int size = input.readInt();
      res = new byte[size];
      for (int i = 0; i < size; i++) {
        res[i] = input.readByte();
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static short[][] loadFrameTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[][] res = null;
    try {
      final int size = input.readInt();
      res = new short[size][];
      for (int i = 0; i < size; i++) {
        // Per-row pair counts are signed bytes, so a count above 127 reads as negative and the
        // array allocation fails.
        byte s = input.readByte();
        res[i] = new short[s << 1];
        for (int j = 0; j < s; j++) {
          res[i][j << 1] = input.readShort();
          // High byte first, the low byte unsigned. For example, bytes 0x01, 0xFF give 0x01FF = 511.
          res[i][(j << 1) + 1] = (short)((input.readByte() << 8) + (input.readByte() & 0xff));
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Loads a table of rows and flattens it: the first entries hold the
   * start offset of each row minus 10000, followed by the row data.
   */
  public static short[] loadFrameTable1(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[][] res = null;
    int arrsize = 0;
    try {
      final int size = input.readInt();
      res = new short[size][];
      arrsize = 0;
      for (int i = 0; i < size; i++) {
        byte s = input.readByte();
        // Running total of shorts over all rows; it sizes the data part of the flat array.
        arrsize += s << 1;
        res[i] = new short[s << 1];
        for (int j = 0; j < s; j++) {
          res[i][j << 1] = input.readShort();
          // Both bytes are masked to 0..255. For example, bytes 0x80, 0x05 give 32773, which the
          // short cast turns into -32763.
          res[i][(j << 1) + 1] = (short)(((input.readByte()&0xff) << 8) + (input.readByte() & 0xff));
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The header has one entry per row plus one closing offset, followed by all row data.
    short[] flatres = new short[res.length + arrsize + 1];

    int start = 0;
    for (int i = 0; i <= res.length; i++) {
      // Offsets count from the start of flatres. For example, two rows of 2 and 4 shorts give
      // offsets 3, 5 and 9, stored as -9997, -9995 and -9991, in a 9-entry array.
      start = i == 0 ? res.length + 1 : start + res[i - 1].length;
      flatres[i] = (short)(start - 10000);
    }

    // The cursor starts at the header's closing slot, and ++pos moves past it, so row data begins
    // at index res.length + 1.
    int pos = res.length;
    for (int i = 0; i < res.length; i++) {
      for (int j = 0; j < res[i].length; j++)
        flatres[(++pos)] = res[i][j];
    }
    return flatres;
  }

  public static short[][] loadMotionTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[][] res = null;
    try {
      final int size = input.readInt();
      res = new short[size][];
      for (int i = 0; i < size; i++) {
        // Row counts are signed bytes here too; each row holds that many shorts.
        byte s = input.readByte();
        res[i] = new short[s];
        for (int j = 0; j < s; j++) {
          res[i][j] = input.readShort();
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static byte[][] loadSortTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    byte[][] res = null;
    try {
      final int size = input.readInt();
      res = new byte[size][];
      for (int i = 0; i < size; i++) {
        byte s = input.readByte();
        res[i] = new byte[s];
        for (int j = 0; j < s; j++) {
          res[i][j] = input.readByte();
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static byte[][][] loadEquipTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    byte[][][] res = null;
    try {
      // Three levels of counts: a byte for the outer count, a short for each group, and a byte for
      // each innermost row's length.
      byte size = input.readByte();
      res = new byte[size][][];
      for (int i = 0; i < size; i++) {
        short s = input.readShort();
        res[i] = new byte[s][];
        for (int j = 0; j < s; j++) {
          byte l = input.readByte();
          res[i][j] = new byte[l];
          for (int k = 0; k < l; k++) {
            res[i][j][k] = input.readByte();
          }
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static short[] loadSortTable1(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    short[] res = null;
    try {
      final int size = input.readInt();
      // Space is 15 shorts per row, but rows are packed end to end with no padding. So row * 15 is
      // a row start only when every earlier row holds exactly 15 entries, and a total above size *
      // 15 throws ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
      res = new short[size * 15];
      int n = -1;
      for (int i = 0; i < size; i++) {
        byte s = input.readByte();
        for (int j = 0; j < s; j++) {
          res[(++n)] = input.readShort();
        }
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static byte[] loadSlotTable(String resname) {
    InputStream in = openResource(resname);
    DataInputStream input = new DataInputStream(in);
    byte[] res = null;
    try {
      int size = input.readInt();
      // Two bytes per entry, stored consecutively.
      res = new byte[size << 1];
      for (int i = 0; i < size; i++) {
        res[i << 1] = input.readByte();
        res[(i << 1) + 1] = input.readByte();
      }
      input.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static final InputStream openResource(String path) {
    InputStream in;
    try {
      in = MainApp.current.getStreamSource().openStream("res" + path);
    } catch (IOException e) {
      e.printStackTrace();
      in = null;
    }
    return in;
  }

  public static void readFully(DataInputStream in, byte[] buf) throws IOException {
    // DataInputStream.readFully fills the whole buffer or throws EOFException.
    in.readFully(buf);
  }

  private static String[] uiStrings = { "登录游戏", "游戏帮助", "游戏关于", "退出游戏", "请稍候……", "玩家金钱：", "物品名称:", "菜单", "私聊频道",
      "队伍频道", "家族频道", "工会频道", "场景频道", "系统频道", "世界频道", "", "等级：", "地图：", "", "职业：", "性别：", " 余点:", "操作成功！",
      "联网失败，请重新尝试", "用户名或密码错误！", "该用户已存在！", "用户名或密码长度应在6－16位之间", "用户名或密码不合法", "密码错误！", "客户端ip错误！",
      "该帐号已被封！", "用户码验证失败！", "计费平台连接失败！", "服务器连接失败", "被动", "主动", "魔法打击", "左软键可以快速切换快捷栏",
      "右软键会调出系统菜单，内容丰富，货真价实", "NPC名字上有黄叹号表示你可以找此NPC接受任务", "NPC名字上有黄问号表示你可以向此NPC交还任务",
      "NPC名字上有灰问号表示你还没有完成此NPC给你的任务", "按*键可以进入聊天界面按#键切换选择人物", "按“9”键可以暂不显示其他玩家，让游戏更流畅",
      "“菜单-背包”里面存放着你打怪或从商店购买的各种武器、宝物", "“菜单-任务”里面可以查看你已接和可接的任务，方便快捷",
      "“菜单-地图”里面可以查看世界地图、还能快速传送", "“菜单-社交”里面综合了你在游戏内的人际网络", "“菜单-伙伴”里面是宠物和坐骑的家园",
      "“菜单-系统”里面有很多神奇的东西哦~", "升级后记得到“菜单-人物-属性”分配潜能点，可大大提高你的综合能力",
      "“菜单-技能”里面有大量丰富的技能有利于你的升级和PK", "力量提升物理攻击力，智力提升法术攻击力", "每个职业30级后都有三个分支，就看你的选择了",
      "副本中不能寻径，还是自己走走吧。", "更换合适的武器可以让你变得更强大", "当你无法找到地图中npc的位置时，可以使用自动寻路功能自动走到npc面前",
      "右键菜单中的服务选项有特殊道具选项，里面可以随时购买增值道具", "和其他玩家组队升级是个好选择", "升级后记得加技能点会让你更强大",
      "骑上坐骑跑起来你会事半功倍", "升级技能只需要一些银两和经验", "灭魔斩是个强大的技能", "每天做日常活动是好习惯，还能获得大量经验、银两",
      "别忘了经常和朋友聊聊天，玩的是游戏，朋友还是朋友！", "带带新人是好美德，奖励也是丰厚的", "不要与他人分享账号密码，这会让你失去它并无可挽回",
      "记住游戏只是游戏，还有友情更值得珍惜", "游戏内遇到问题可以在系统菜单中联系GM", "通过宝石镶嵌后的装备很好很强大", "活动副本很有趣奖励也很丰富",
      "有不用的好东东可以放在拍卖行换钱花", "背包不够用那就扩充几格吧", "遇到寻路失败，那就再寻一次，老让人家自己走也是会罢工的", "达到一定的声望就可以去换好装备了",
      "炼金壶可以制作很多好装备，值得你去探索", "系统菜单里可以设置自动挂机，玩累了就用用挂机功能吧", "注册帐号", "快速注册", "点数专区",
      "更多游戏", "联网设置", "帐号管理", "游戏设置", "帐号管理", "快速进入", "进入游戏" };

  /**
   * Defaults that initTables overwrites, in row order, from words[7] on.
   */
  public static String[][] settingOptions = { { "水晶紫", "玫瑰金", "晴空蓝", "金属灰", "自定义" }, { "全部显示", "不显昵称", "不显友方" },
      { "关闭", "20%", "50%", "80%" }, { "消息栏", "全屏显示" }, { "开", "关" }, { "0行", "1行", "2行", "3行", "4行" },
      { "全部显示", "只显示阵营标识" } };


  public static String[][] menuEntries = { { "00", "96", "人物背包", "快速打开您的背包" },
      { "01", "97", "人物属性", "快速打开您的人物属性" }, { "02", "98", "任务", "快速打开您的任务" },
      { "03", "0", "攻击键", "据有中间确认键功能" }, { "04", "99", "邮件", "快速进入邮件" },
      { "05", "108", "生命药", "快速恢复您的生命" }, { "06", "109", "法力药", "快速恢复您的法力" },
      { "07", "104", "聊天", "快速进入聊天界面" }, { "08", "105", "画面", "快速切换画质" },
      { "09", "106", "队伍", "快速查看队伍" }, { "010", "107", "好友", "快速查看好友" },
      { "011", "101", "地图", "世界地图" }, { "012", "102", "自动寻径", "打开需要选择的目标" },
      { "013", "184", "方向上", "向上移动" }, { "014", "95", "方向下", "向下移动" },
      { "015", "185", "方向左", "向左移动" }, { "016", "186", "方向右", "向右移动" },
      { "017", "103", "宠物", "宠物快速出战和休息" }, { "018", "327", "空", "设置快捷键为空" },
      { "019", "327", "空", "设置快捷键为空" }, };

  /**
   * One cached row of ten appearance bytes per drawEncoded slot 0..3, kept between calls.
   */
  private static byte[][] appearances = new byte[4][10];

  /**
   * Per-slot flag from drawEncoded; a nonzero flag is passed to drawEquipped as flip value 2.
   */
  private static byte[] flipFlags = new byte[4];

  /**
   * Indexed by slotMap[t][0]; nothing here assigns entries, so drawFrame checks for null.
   */
  private static FrameStrip[] sprites = new FrameStrip[16];

  @Override
  public final int getFrameWidth(int type) {
    int res = 0;
    int t = this.baseId + type;
    if (t >= 5000) {
      t -= 5000;
      if ((t >= 500) && (t < 1500)) {
        // Column 1 serves offsets 500..999 and column 14 serves 1000..1499. For example, an offset
        // of 700 becomes row 200, so the index is 200 * 15 + 1 = 3001.
        byte column = (byte) ((t >= 1000) ? 14 : 1);
        t -= 500;
        res = CharacterSprite.simpleFrameWidth(CharacterSprite.motionTable[CharacterSprite.motionIndex[(t * 15 + column)]][0]);
      } else
        if ((t >= 1500) && (t < 5500)) {
        // Every offset in 1500..5499 measures the same frame, built from preset 0.
        short idx = CharacterSprite.frameIndex[CharacterSprite.sortTable[0][0]][0];
          res = CharacterSprite.layeredFrameWidth(idx, CharacterSprite.appearancePresets[0]);
        } else {
          // Offsets below 500 or from 5500 up measure a copy of preset 0 whose element 4 is offset
          // - 5500; for example, 5503 sets it to 3. The copy keeps the shared preset unchanged.
          byte[] f = new byte[CharacterSprite.appearancePresets[0].length];
          for (int i = 0; i < f.length; i++) {
            f[i] = CharacterSprite.appearancePresets[0][i];
          }
          f[4] = (byte) (t - 5500);
          short idx = CharacterSprite.frameIndex[CharacterSprite.sortTable[17][2]][0];
          res = CharacterSprite.layeredFrameWidth(idx, f);
        }
    } else {
      // This leaves t equal to type, which indexes slotMap directly.
      t -= this.baseId;
      // Ids past slotMap measure 0, as drawFrame draws nothing for them.
      if (t < slotMap.length)
        res = sprites[slotMap[t][0]].frameWidth;
    }
    return res;
  }

  @Override
  public final void drawFrame(Graphics g, int id, int x, int y, int w, int h) {
    int t = id + this.baseId;
    if (t >= 5000) {
      t -= 5000;
      // Totals of 5000 and above pass their offset to drawIcon and ignore w and h.
      CharacterSprite.drawIcon(g, t, x, y);
    } else {
      t -= this.baseId;

      if ((t >= slotMap.length) || (sprites[slotMap[t][0]] == null))
        return;
      // slotMap row [1] picks the frame; w and h are forwarded only on this path.
      sprites[slotMap[t][0]].draw(g, x, y, slotMap[t][1], w, h);
    }
  }

  @Override
  public final void drawEncoded(Graphics g, String data, int x, int y, int w, int slot, int step) {
    // Only slots 0..3 decode and cache data. A higher slot redraws the cached entry slot & 3, so
    // slot 5 reuses appearances[1] and ignores data.
    if (slot < 4)
    {
      // data needs at least 30 characters, because appearances rows take ten groups.
      int[] buf = new int[data.length() / 3];
      for (int i = 0; i < buf.length; i++) {
        buf[i] = Integer.parseInt(
            data.substring(i * 3, i * 3 + 3), 10);
      }
      // The same group 2 and group 3 byte split as decodeTriplets.
      short h = (short)((buf[3] << 10 | buf[2]) >> 8);
      short l = (short)(buf[3] << 10 | buf[2]);
      buf[2] = h;
      buf[3] = l;
      for (int i = 0; i < appearances[slot].length; i++) {
        appearances[slot][i] = (byte)buf[i];
      }
      // With fewer than 33 characters, the slot keeps its previous flip flag.
      if (data.length() >= 33)
        flipFlags[slot] = (byte)Integer.parseInt(data.substring(30, 33), 10);
    }
    CharacterSprite.drawEquipped(g, 
      appearances[(slot & 3)], 
      x, y, w, flipFlags[(slot & 3)] == 0 ? 0 : 2, step);
  }

  @Override
  public final void drawBytes(Graphics g, byte[] data, int x, int y, int w, int flip, int step) {
    // Draws caller-supplied appearance bytes directly, with no slot caching and no flag lookup.
    CharacterSprite.drawEquipped(g, data, x, y, w, flip, step);
  }

  @Override
  public final int getFrameHeight(int type) {
    int extent = 0;
    
    int id = this.baseId + type;
    if (id >= 5000) {
      id -= 5000;
      // Offset ranges match getFrameWidth, including the column choice between 1 and 14.
      if ((id >= 500) && (id < 1500)) {
        byte column = (byte) ((id >= 1000) ? 14 : 1);
        id -= 500;
        extent = CharacterSprite.simpleFrameHeight(CharacterSprite.motionTable[
            CharacterSprite.motionIndex[(column + id * 15)]][0]);
      } else if ((id >= 1500) && (id < 5500)) {
        short idx = CharacterSprite.frameIndex[CharacterSprite.sortTable[0][0]][0];
        extent = CharacterSprite.layeredFrameHeight(idx, CharacterSprite.appearancePresets[0]);
      } else if ((id + 5000 >= 150000) && (id + 5000 < 200000)) {
        short idx = CharacterSprite.frameIndex[CharacterSprite.sortTable[5][1]][0];
        extent = CharacterSprite.layeredFrameHeight(idx, CharacterSprite.appearancePresets[0]);
      } else {
        byte[] f = new byte[CharacterSprite.appearancePresets[0].length];
        for (int i = 0; i < f.length; i++) {
          f[i] = CharacterSprite.appearancePresets[0][i];
        }
        // The copy of preset 0 gets element 4 set to offset - 5500, as in getFrameWidth.
        f[4] = (byte) (id - 5500);
        short idx = CharacterSprite.frameIndex[CharacterSprite.sortTable[17][2]][0];
        extent = CharacterSprite.layeredFrameHeight(idx, f);
      }
    } else {
      id -= this.baseId;
      // Non-negative low ids past slotMap measure 0, matching drawFrame, which draws nothing for
      // them.
      if (id < slotMap.length)
        extent = sprites[slotMap[id][0]].frameHeight;
    }
    return extent;
  }

  public static short[] codesA = { 85, 0, 77, 79, 83, 1, 3 };

  public static short[] codesB = { 77, 0, 83, 1, 3 };
}
