/*
 * A stand-in for the game server, which can't be had. It listens on 127.0.0.1, speaks the client's
 * socket framing (net.ConnectionBase's frame and unframe, each side with its own counters) and
 * plays the server's part for each job, working every answer out of what the client sent and of
 * its own state: the player's position and hit points, the entities of each map, the party and the
 * settings. Maps are the LZMA-alone files shipped under src/main/assets/res, forms the markup
 * files under stubs/forms. Each received packet type is printed and kept in `received`.
 *
 * It answers on UDP at the same port in the same way (DatagramStub).
 *
 * Start: java net.GameServerStub <port>; in a test: new GameServerStub(port).start() ... stop().
 */
package net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public final class GameServerStub implements Runnable {

  /** Folders read at run time, relative to the working directory (the project root). */
  public static String resDir = "src/main/assets/res";
  public static String formDir = "stubs/forms";

  /**
   * The maps (file under resDir, area title), and for each: the start pixel x, y, the exit zone
   * in tiles x, y, w, h, the weather flags, then the pixel x, y of the other player, the monster,
   * the pet and the object. Walking into the exit zone of one map takes the player to the other.
   */
  static final String[] MAP_FILES = { "/map/1.lzma", "/map/2.lzma" };
  static final String[] MAP_TITLES = { "Meadow", "Dunes" };
  static final int[][] MAP_INFO = {
      { 160, 120, 12, 12, 1, 1, 0, 216, 120, 232, 168, 152, 136, 184, 72 },
      { 96, 64, 12, 12, 1, 1, 1, 168, 56, 232, 152, 88, 56, 184, 136 } };
  /** The world map of the point picker (516), and its points in tiles: one per map, one closed. */
  static final String WORLD_FILE = "/map/world.lzma";
  static final int[][] POINTS = { { 8, 8, 1 }, { 28, 20, 2 }, { 20, 6, -1 } };
  /** Skills: key, tooltip, icon, effect, power, cooldown seconds. */
  static final String[][] SKILLS = { { "s1", "Strike", "1", "9", "12", "2" },
      { "s2", "Flare", "2", "5", "25", "5" } };
  static final String LOOK = "001000000000000000";

  /** Every packet type received, in order. */
  public final Vector received = new Vector();
  /** Settings the client stored: [1] scene mode (794/797), [4..9] (4610/785), [13..19] (775/782). */
  public final byte[] settings = new byte[20];
  /** The two sound volumes as the client sends them in 772 (v * 30 - 10); sent back in 786. */
  public final byte[] volumes = { 50, 50 };
  /** The player's hit points when a session starts (a test may lower them before it connects). */
  public static int startHp = 300;

  private final int port;
  private ServerSocket listener;
  private Thread thread;
  /** The datagram side, on the same port. */
  public DatagramStub datagrams;
  private Vector sessions = new Vector();

  public GameServerStub(int port) {
    this.port = port;
  }

  public synchronized void start() throws IOException {
    this.listener = new ServerSocket(this.port, 4, InetAddress.getByName("127.0.0.1"));
    try {
      this.datagrams = new DatagramStub(this, this.getPort());
    } catch (IOException e) { // the port is taken: free it for the next try
      this.listener.close();
      throw e;
    }
    this.thread = new Thread(this, "GameServerStub");
    this.thread.start();
    System.out.println("stub: listening on 127.0.0.1:" + this.getPort());
  }

  public synchronized void stop() {
    this.thread = null;
    this.datagrams.stop();
    try {
      this.listener.close();
    } catch (IOException e) {
    }
    for (int i = 0; i < this.sessions.size(); i++) {
      ((Session)this.sessions.elementAt(i)).close();
    }
  }

  public int getPort() {
    return this.listener.getLocalPort();
  }

  public void run() {
    while (this.thread != null) {
      try {
        Socket socket = this.listener.accept();
        System.out.println("stub: client connected from port " + socket.getPort());
        Session session = new Session(this, socket);
        this.sessions.addElement(session);
        new Thread(session, "GameServerStub session").start();
      } catch (IOException e) {
        if (this.thread != null) {
          e.printStackTrace();
        }
      }
    }
  }

  /** The weather turns on every client's map: 515, flags 1 rain, 2 snow, 4 flash, level 0..2. */
  public void weather(int flags, int level) throws IOException {
    for (int i = 0; i < this.sessions.size(); i++) {
      ((Session)this.sessions.elementAt(i)).put(515, Session.b(flags), Session.b(level));
    }
  }

  /** The light turns on every client's map: 525, an ARGB colour whose alpha is its strength, -1 off. */
  public void light(int argb) throws IOException {
    for (int i = 0; i < this.sessions.size(); i++) {
      ((Session)this.sessions.elementAt(i)).put(525, new Integer(argb));
    }
  }

  synchronized void log(int type, int length) {
    this.received.addElement(new Integer(type));
    System.out.println("stub: got " + type + " (" + length + " bytes)");
  }

  static byte[] readFile(String path) throws IOException {
    byte[] data = new byte[(int)new File(path).length()];
    DataInputStream in = new DataInputStream(new FileInputStream(path));
    in.readFully(data);
    in.close();
    return data;
  }

  public static void main(String[] args) throws IOException {
    new GameServerStub(Integer.parseInt(args[0])).start();
  }

  /** An entity of the current map. kind: the 1024 subtype (0 player, 1 object, 2 monster, 4 pet). */
  static final class Mob {
    long key, diedAt;
    int kind, x, y, homeX, homeY, hp, max, attack, step;
    String name;

    Mob(long key, int kind, String name, int x, int y, int max, int attack) {
      this.key = key;
      this.kind = kind;
      this.name = name;
      this.x = this.homeX = x;
      this.y = this.homeY = y;
      this.hp = this.max = max;
      this.attack = attack;
    }

    byte pct() {
      return (byte)(Math.max(0, this.hp) * 100 / this.max);
    }
  }

  /** One client's link: the server's side of the framing and the state of its game. */
  static final class Session extends ConnectionBase implements Runnable {
    static final long KEY = 1001L;
    static final String NAME = "Hero";
    static final Byte ONE = new Byte((byte)1), ZERO = new Byte((byte)0), FULL = new Byte((byte)100);

    private final GameServerStub server;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean closed;

    private int map, x, y, hp = 300, max = 300, defense = 4, attack = 20, hits;
    private byte facing;
    private long diedAt, nextMove;
    private Vector mobs = new Vector();
    private Vector party = new Vector();
    private Mob resting;

    Session(GameServerStub server, Socket socket) {
      this.server = server;
      this.hp = startHp;
      this.socket = socket;
    }

    public void run() {
      try {
        this.in = new DataInputStream(this.socket.getInputStream());
        this.out = new DataOutputStream(this.socket.getOutputStream());
        this.enter(0);
        while (!this.closed) {
          this.processIncoming((int)System.currentTimeMillis());
          Thread.sleep(20);
        }
      } catch (Exception e) {
        e.printStackTrace();
        this.close();
      }
    }

    public void processIncoming(int now) throws IOException {
      try {
        while (this.in.available() >= 2) {
          byte[] frame = new byte[this.in.readShort()];
          this.in.readFully(frame);
          frame = this.unframe(frame);
          DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1));
          int type = data.readShort() & 0xFFFF;
          this.server.log(type, frame.length - 3);
          this.handle(type, data);
        }
        this.tick(System.currentTimeMillis());
      } catch (IOException e) {
        System.out.println("stub: link closed (" + e + ")");
        this.close();
      }
    }

    /** Frames one server-to-client payload ([flag][type][body]) and writes it with its length. */
    public synchronized void send(byte[] payload) {
      try {
        byte[] framed = this.frame(payload);
        this.out.writeShort(framed.length);
        this.out.write(framed);
        this.out.flush();
      } catch (IOException e) {
        System.out.println("stub: link closed (" + e + ")");
        this.close();
      }
    }

    public boolean isClosed() {
      return this.closed;
    }

    public void close() {
      this.closed = true;
      try {
        this.socket.close();
      } catch (IOException e) {
      }
    }

    /**
     * Sends a packet: flag 0 (not ciphered), the type, then the fields as the client reads them:
     * Long long, Integer int, Short short, Byte byte, String UTF, byte[] raw.
     */
    private void put(int type, Object... fields) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bytes);
      o.writeByte(0);
      o.writeShort(type);
      for (int i = 0; i < fields.length; i++) {
        Object f = fields[i];
        if (f instanceof Long) o.writeLong(((Long)f).longValue());
        else if (f instanceof Integer) o.writeInt(((Integer)f).intValue());
        else if (f instanceof Short) o.writeShort(((Short)f).shortValue());
        else if (f instanceof Byte) o.writeByte(((Byte)f).byteValue());
        else if (f instanceof String) o.writeUTF((String)f);
        else o.write((byte[])f);
      }
      this.send(bytes.toByteArray());
    }

    private static Short s(int v) {
      return new Short((short)v);
    }

    private static Byte b(int v) {
      return new Byte((byte)v);
    }

    private Mob find(long key) {
      for (int i = 0; i < this.mobs.size(); i++) {
        if (((Mob)this.mobs.elementAt(i)).key == key) {
          return (Mob)this.mobs.elementAt(i);
        }
      }
      return null;
    }

    private void handle(int type, DataInputStream d) throws IOException {
      switch (type) {
      case 284: // timing: echo the client's clock
        this.put(269, new Long(d.readLong()));
        break;
      case 776: // moved by (dx, dy) pixels since the last report
        this.x += d.readByte();
        this.y += d.readByte();
        break;
      case 787:
        this.facing = d.readByte();
        break;
      case 513: { // settled in a zone at tile (x, y): the exit zone leads to the other map
        int tx = d.readUnsignedByte(), ty = d.readUnsignedByte();
        int[] info = MAP_INFO[this.map];
        if (tx >= info[2] && tx <= info[2] + info[4] && ty >= info[3] && ty <= info[3] + info[5]) {
          this.enter(1 - this.map);
        }
        break;
      }
      case 516: // no body: the world-map points; a point id: travel there
        if (d.available() == 0) {
          byte[] world = readFile(resDir + WORLD_FILE);
          Vector f = new Vector();
          f.addElement(ONE);
          f.addElement("World");
          f.addElement(s(POINTS.length));
          for (int i = 0; i < POINTS.length; i++) {
            f.addElement(b(POINTS[i][0]));
            f.addElement(b(POINTS[i][1]));
            f.addElement(i < MAP_TITLES.length ? MAP_TITLES[i] : "Closed");
            f.addElement(new Integer(POINTS[i][2]));
          }
          f.addElement(s(world.length));
          f.addElement(world);
          this.put(516, f.toArray());
        } else {
          int point = Integer.parseInt(d.readUTF()) - 1;
          if (point >= 0 && point < MAP_FILES.length) {
            this.enter(point);
          }
        }
        break;
      case 1280:
        if (d.available() >= 8) {
          this.fight(d.readLong(), 0, -1);
        }
        break;
      case 1793:
        if (d.available() > 0) {
          String key = d.readUTF();
          long target = d.readLong();
          for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i][0].equals(key)) {
              this.fight(target, Integer.parseInt(SKILLS[i][4]), Integer.parseInt(SKILLS[i][3]));
            }
          }
        }
        break;
      case 4608: { // a chat line: back to the sender's channel under the sender's name
        byte channel = d.readByte();
        String text = d.readUTF();
        if (text.length() > 0) {
          this.put(4608, b(channel), new Long(KEY), NAME, text, "");
        }
        break;
      }
      case 788: // a form by name, or "msg_team_invite.xml:<id>"
        this.form(d.readUTF());
        break;
      case 770: // the player's status, as a form
        this.form("status.xml");
        break;
      case 1561: // a potion, 0 health or 1 mana: both fill up
        d.readByte();
        this.hp = this.max;
        this.put(1028, new Long(KEY), FULL, FULL, FULL, FULL);
        break;
      case 8193: { // the pet goes to rest, or comes out again
        Mob pet = this.resting;
        for (int i = 0; i < this.mobs.size(); i++) {
          if (((Mob)this.mobs.elementAt(i)).kind == 4) {
            this.resting = (Mob)this.mobs.elementAt(i);
          }
        }
        if (this.resting != pet) {
          this.mobs.removeElement(this.resting);
          this.put(1025, new Long(this.resting.key));
        } else if (pet != null) {
          this.resting = null;
          this.mobs.addElement(pet);
          this.spawn(pet);
          this.put(8193, new Long(pet.key));
        }
        break;
      }
      case 772:
        d.readFully(this.server.volumes);
        break;
      case 775:
        d.readFully(this.server.settings, 13, 7);
        break;
      case 794:
        if (d.available() > 0) {
          this.server.settings[1] = d.readByte();
        }
        break;
      case 4610:
        d.readFully(this.server.settings, 4, 6);
        break;
      case 270: // a missing picture (a sheet of the shipped ones) or, 271, model: name + bytes
      case 271: {
        String name = d.readUTF();
        this.put(type, name, type == 270 ? readFile(resDir + "/image/"
            + (name.equals("fashion") ? 0 : Integer.parseInt(name) % 9) + ".pic") : model());
        break;
      }
      default:
        break;
      }
    }

    /** Puts the player on a map: map (518 before 513), position, area, player, tables, entities. */
    private void enter(int index) throws IOException {
      for (int i = 0; i < this.mobs.size(); i++) {
        this.put(1025, new Long(((Mob)this.mobs.elementAt(i)).key));
      }
      int[] info = MAP_INFO[index];
      this.map = index;
      this.x = info[0];
      this.y = info[1];
      byte[] bytes = readFile(resDir + MAP_FILES[index]);
      this.put(518, ZERO, s(bytes.length), bytes);
      this.put(513, new Integer(index + 1), NAME, s(this.x), s(this.y)); // id = the map's point
      this.put(520, MAP_TITLES[index], b(info[6]), b(info[6]), ONE, s(info[2]), s(info[3]),
          b(info[4]), b(info[5]), ZERO, "To " + MAP_TITLES[1 - index]);
      this.put(768, new Integer(0), new Integer(100), new Long(KEY), ONE, ZERO, s(1), NAME,
          b(this.hp * 100 / this.max), FULL, FULL, FULL, new Integer(this.max), new Integer(100),
          new Integer(100), new Integer(100), new Integer(this.hp > 0 ? 8 : 16), b(5), b(10), b(6),
          ZERO, b(32), LOOK); // attack range 32 px
      // skill table: per skill any rank, effect on a hostile target, no cast time
      Vector f = new Vector();
      f.addElement(s(SKILLS.length));
      for (int i = 0; i < SKILLS.length; i++) {
        String[] k = SKILLS[i];
        Object[] row = { k[0], k[1], "", s(Integer.parseInt(k[2])), ZERO, b(-1), ZERO, ONE, ONE, ZERO,
            s(Integer.parseInt(k[5])), ONE, s(-1), s(Integer.parseInt(k[3])) };
        f.addAll(java.util.Arrays.asList(row));
      }
      f.addElement("");
      f.addElement("");
      this.put(1796, f.toArray());
      // the wheel: 3 rows of 9; row 0 fills pages 0 and 1, the first 4 of rows 1 and 2 pages 2 and 3
      this.put(783, b(3), "s1", "s2", "00", "02", "04", "010", "01", "011", "", "012", "08", "07", "09", "",
          "", "", "", "", "05", "06", "017", "018", "", "", "", "", "");
      this.put(788, SKILLS[0][0], SKILLS[1][0], "null", "null");
      byte[] set = this.server.settings;
      this.put(782, java.util.Arrays.copyOfRange(set, 13, 20));
      this.put(785, java.util.Arrays.copyOfRange(set, 4, 10));
      this.put(797, b(set[1]));
      this.put(786, this.server.volumes.clone());
      this.mobs.removeAllElements();
      // nothing moves (1026) until the client has had time to load the map: it walks on its tiles
      this.nextMove = System.currentTimeMillis() + 3000;
      this.mobs.addElement(new Mob(2001L, 0, "Rowan", info[7], info[8], 200, 0));
      this.mobs.addElement(new Mob(3001L + index, 2, "Wolf", info[9], info[10], 80, 9));
      this.mobs.addElement(new Mob(4001L, 4, "Pup", info[11], info[12], 50, 0));
      this.mobs.addElement(new Mob(5001L + index, 1, "Chest", info[13], info[14], 1, 0));
      for (int i = 0; i < this.mobs.size(); i++) {
        this.spawn((Mob)this.mobs.elementAt(i));
      }
      this.put(3073, ONE, b(info[13] >> 4), b(info[14] >> 4), ONE); // minimap: the object
    }

    /** A model as CharacterSprite.loadSprite reads it: one 16x16 tile in one frame of one motion. */
    private static byte[] model() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bytes);
      o.writeInt(1); // tiles: sheet position, width << 8 | height
      o.writeShort(0);
      o.writeShort(16 << 8 | 16);
      o.writeInt(1); // frames: one part, tile 0 at 0, 0
      o.writeByte(1);
      o.writeShort(0);
      o.writeShort(0);
      o.writeShort(0);
      o.writeInt(1); // motions: frame 0
      o.writeShort(1 << 8);
      o.writeInt(2); // sort index: motion 0 for states 0 and 1
      o.writeInt(1 << 24 | 1 << 8);
      return bytes.toByteArray();
    }

    /** 1024: an entity appears, in the layout of its subtype. */
    private void spawn(Mob m) throws IOException {
      Long key = new Long(m.key);
      switch (m.kind) {
      case 0: // another player, of the player's faction so that it can be invited
        this.put(1024, ZERO, key, s(m.x), s(m.y), ZERO, ONE, ZERO, s(1), m.name, m.pct(), FULL, FULL,
            new Integer(8), b(4), ZERO, LOOK);
        break;
      case 1:
        this.put(1024, ONE, key, s(m.x), s(m.y), ZERO, m.name, s(279), "FFD700");
        break;
      case 2: // a hostile monster of sprite type 1500
        this.put(1024, b(2), key, ONE, new Integer(1500), ZERO, s(-1), ZERO, s(m.x), s(m.y), ONE, s(2),
            m.name, m.pct(), new Integer(0), b(3), ZERO, ZERO, ONE, ONE);
        break;
      case 4: // the player's pet, sprite type 500
        this.put(1024, b(4), key, s(m.x), s(m.y), m.pct(), ZERO, b(6), new Long(KEY), s(1), m.name,
            s(500), new Integer(0x80C0FF));
        break;
      }
    }

    /** An attack (effect -1) or a skill on a target: damage, effects, death, the monster's blow back. */
    private void fight(long key, int power, int effect) throws IOException {
      Mob m = this.find(key);
      if (m == null || m.kind != 2 || m.hp <= 0 || this.hp <= 0) {
        return;
      }
      int damage = this.attack + power + (this.hits++ % 5) - 2;
      m.hp = Math.max(0, m.hp - damage);
      Long me = new Long(KEY), it = new Long(m.key);
      this.put(1282, me, it);
      if (effect >= 0) {
        this.put(1793, me, it, s(effect), ONE);
        this.put(1039, b(3), new Long(-1), ZERO, s(effect), it);
      }
      this.put(1280, it, ONE, new Integer(-damage));
      this.put(1028, it, m.pct());
      if (m.hp == 0) {
        this.put(793, it, ONE);
        m.diedAt = System.currentTimeMillis();
        return;
      }
      int blow = Math.max(1, m.attack - this.defense);
      this.hp = Math.max(0, this.hp - blow);
      this.put(1282, it, me);
      this.put(1281, me, ONE, new Integer(-blow));
      this.put(1028, me, b(this.hp * 100 / this.max), FULL, FULL, FULL);
      if (this.hp == 0) {
        this.put(1029, me, ONE, b(4 << 1 | 1)); // sets flag 16, dead: the client opens its death form
        this.diedAt = System.currentTimeMillis();
      }
    }

    /** Timed work: the player revives, the dead leave and come back, the monster and the pet move. */
    private void tick(long now) throws IOException {
      if (this.diedAt != 0 && now - this.diedAt > 5000) {
        this.diedAt = 0;
        this.hp = this.max;
        this.put(793, new Long(KEY), ZERO);
        this.put(1028, new Long(KEY), FULL, FULL, FULL, FULL);
      }
      boolean move = now >= this.nextMove;
      if (move) {
        this.nextMove = now + 1500;
      }
      for (int i = 0; i < this.mobs.size(); i++) {
        Mob m = (Mob)this.mobs.elementAt(i);
        if (m.diedAt != 0) {
          if (now - m.diedAt > 10000) { // back at home with full health
            m.diedAt = 0;
            m.hp = m.max;
            m.x = m.homeX;
            m.y = m.homeY;
            this.spawn(m);
          } else if (now - m.diedAt > 2000 && m.hp == 0) {
            m.hp = -1;
            this.put(1025, new Long(m.key));
          }
        } else if (move && (m.kind == 2 || m.kind == 4)) {
          int dx = this.x - m.x, dy = this.y - m.y, far = Math.abs(dx) + Math.abs(dy);
          if (far > (m.kind == 2 ? 24 : 32) && far < (m.kind == 2 ? 96 : 400)) {
            m.x += Math.max(-16, Math.min(16, dx)); // toward the player
            m.y += Math.max(-16, Math.min(16, dy));
          } else if (m.kind == 2) {
            m.x = m.homeX + ((m.step++ & 1) == 0 ? 16 : -16); // to and fro about its home
          } else {
            continue;
          }
          this.put(1026, new Long(m.key), s(m.x), s(m.y));
        }
      }
    }

    /** 788: the form's markup as 12544; an invite makes that player join the party, or leave it. */
    private void form(String name) throws IOException {
      if (name.startsWith("msg_team_invite.xml:")) {
        Mob m = this.find(Long.parseLong(name.substring(name.indexOf(':') + 1)));
        if (m == null || m.kind != 0) {
          return;
        }
        Long key = new Long(m.key);
        if (this.party.contains(key)) {
          this.party.removeElement(key);
          this.put(2562, key);
        } else {
          this.party.addElement(key);
          this.put(2561, key, m.name, m.pct(), FULL, FULL, s(1), LOOK);
          this.put(2564, key);
          this.put(2565, new Long(KEY), new Integer(this.map)); // both on this map's turn
          this.put(2565, key, new Integer(this.map));
        }
        return;
      }
      File file = new File(formDir, name);
      if (name.indexOf('/') >= 0 || !file.isFile()) {
        System.out.println("stub: no form " + name);
        return;
      }
      String markup = new String(readFile(file.getPath()), "UTF-8").trim();
      markup = markup.replace("$name", NAME).replace("$hp", this.hp + "/" + this.max)
          .replace("$map", MAP_TITLES[this.map]).replace("$party", Integer.toString(this.party.size()));
      this.put(12544, markup.getBytes("UTF-8"));
    }
  }
}
