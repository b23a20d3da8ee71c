/*
 * A stand-in for the game server, which can't be had. It listens on 127.0.0.1, speaks the client's
 * socket framing (net.ConnectionBase's frame and unframe, each side with its own counters) and
 * plays the server's part for each job, working every answer out of what the client sent and of
 * its own state: the player's position and hit points, the entities of each map, the party and the
 * settings. Maps are the LZMA-alone files shipped under src/main/assets/res, forms the markup
 * files under stubs/forms.
 *
 * Start: java net.GameServerStub <port>; in a test: new GameServerStub(port).start() ... stop().
 */
package net;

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

  /** Every packet type received, in order. */
  public final Vector received = new Vector();
  /** Settings the client stored: [1] scene mode (794/797), [4..9] (4610/785), [13..19] (775/782). */
  final byte[] settings = new byte[20];
  /** The two sound volumes as the client sends them in 772 (v * 30 - 10); sent back in 786. */
  final byte[] volumes = { 50, 50 };

  private final int port;
  private ServerSocket listener;
  private Thread thread;
  private Session session;

  public GameServerStub(int port) {
    this.port = port;
  }

  public synchronized void start() throws IOException {
    this.listener = new ServerSocket(this.port, 1, InetAddress.getByName("127.0.0.1"));
    this.thread = new Thread(this, "GameServerStub");
    this.thread.start();
    System.out.println("stub: listening on 127.0.0.1:" + this.listener.getLocalPort());
  }

  public synchronized void stop() {
    this.thread = null;
    try {
      this.listener.close();
    } catch (IOException e) {
    }
    if (this.session != null) {
      this.session.close();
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
        this.session = new Session(this, socket);
        this.session.serve();
      } catch (IOException e) {
        if (this.thread != null) {
          e.printStackTrace();
        }
      }
    }
  }

  void log(int type, int length) {
    this.received.addElement(new Integer(type));
    System.out.println("stub: got " + type + " (" + length + " bytes)");
  }

  static byte[] readFile(String path) throws IOException {
    File file = new File(path);
    byte[] data = new byte[(int)file.length()];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    in.readFully(data);
    in.close();
    return data;
  }

  public static void main(String[] args) throws IOException {
    new GameServerStub(Integer.parseInt(args[0])).start();
  }

  /** An entity of the current map. kind: the 1024 subtype (0 player, 1 object, 2 monster, 4 pet). */
  static final class Mob {
    long key;
    int kind, x, y, homeX, homeY, hp, max, attack, step;
    String name;
    long diedAt;

    Mob(long key, int kind, String name, int x, int y, int max, int attack) {
      this.key = key;
      this.kind = kind;
      this.name = name;
      this.x = this.homeX = x;
      this.y = this.homeY = y;
      this.hp = this.max = max;
      this.attack = attack;
    }
  }

  /** One client's link: the server's side of the framing and the state of its game. */
  static final class Session extends ConnectionBase {
    static final long KEY = 1001L;
    static final String NAME = "Hero";

    private final GameServerStub server;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean closed;
    private ByteArrayOutputStream packet;
    private DataOutputStream body;

    private int map, x, y, hp = 300, max = 300, defense = 4, attack = 20, hits;
    private byte facing;
    private long diedAt, nextMove;
    private Vector mobs = new Vector();
    private Vector party = new Vector();

    Session(GameServerStub server, Socket socket) {
      this.server = server;
      this.socket = socket;
    }

    void serve() throws IOException {
      this.in = new DataInputStream(this.socket.getInputStream());
      this.out = new DataOutputStream(this.socket.getOutputStream());
      this.enter(0);
      while (!this.closed) {
        this.processIncoming((int)System.currentTimeMillis());
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    public void processIncoming(int now) throws IOException {
      try {
        while (this.in.available() >= 2) {
          byte[] frame = new byte[this.in.readShort()];
          this.in.readFully(frame);
          frame = this.unframe(frame);
          DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(frame, 1, frame.length - 1));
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

    /** Starts a server-to-client packet: flag 0 (not ciphered), then the type. */
    private DataOutputStream begin(int type) throws IOException {
      this.packet = new ByteArrayOutputStream();
      this.body = new DataOutputStream(this.packet);
      this.body.writeByte(0);
      this.body.writeShort(type);
      return this.body;
    }

    private void end() {
      this.send(this.packet.toByteArray());
    }

    private Mob find(long key) {
      for (int i = 0; i < this.mobs.size(); i++) {
        Mob m = (Mob)this.mobs.elementAt(i);
        if (m.key == key) {
          return m;
        }
      }
      return null;
    }

    private void handle(int type, DataInputStream d) throws IOException {
      switch (type) {
      case 284: // timing: echo the client's clock
        this.begin(269).writeLong(d.readLong());
        this.end();
        break;
      case 776: // moved by (dx, dy) pixels since the last report
        this.x += d.readByte();
        this.y += d.readByte();
        break;
      case 787:
        this.facing = d.readByte();
        break;
      case 513: { // entered a zone at tile (x, y)
        int tx = d.readUnsignedByte(), ty = d.readUnsignedByte();
        int[] info = MAP_INFO[this.map];
        if (tx >= info[2] && tx <= info[2] + info[4] && ty >= info[3] && ty <= info[3] + info[5]) {
          this.enter(1 - this.map);
        }
        break;
      }
      case 516: // no body: the world-map points; a point id: travel there
        if (d.available() == 0) {
          this.worldMap();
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
          DataOutputStream o = this.begin(4608);
          o.writeByte(channel);
          o.writeLong(KEY);
          o.writeUTF(NAME);
          o.writeUTF(text);
          o.writeUTF("");
          this.end();
        }
        break;
      }
      case 788: // a form by name, or "msg_goodfriend_invite.xml:<id>"
        this.form(d.readUTF());
        break;
      case 772:
        this.server.volumes[0] = d.readByte();
        this.server.volumes[1] = d.readByte();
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
      default:
        break;
      }
    }

    /** Puts the player on a map: map, position, area, player, tables, entities. */
    private void enter(int index) throws IOException {
      int[] info = MAP_INFO[index];
      for (int i = 0; i < this.mobs.size(); i++) {
        this.begin(1025).writeLong(((Mob)this.mobs.elementAt(i)).key);
        this.end();
      }
      this.map = index;
      this.x = info[0];
      this.y = info[1];
      byte[] bytes = readFile(resDir + MAP_FILES[index]);
      DataOutputStream o = this.begin(518); // before 513, so the old map is not taken for this one
      o.writeByte(0);
      o.writeShort(bytes.length);
      o.write(bytes);
      this.end();
      o = this.begin(513);
      o.writeInt(index + 1); // the id of this map's world-map point
      o.writeUTF(NAME);
      o.writeShort(this.x);
      o.writeShort(this.y);
      this.end();
      o = this.begin(520);
      o.writeUTF(MAP_TITLES[index]);
      o.writeByte(info[6]);
      o.writeByte(info[6]);
      o.writeByte(1);
      o.writeShort(info[2]);
      o.writeShort(info[3]);
      o.writeByte(info[4]);
      o.writeByte(info[5]);
      o.writeByte(0);
      o.writeUTF("To " + MAP_TITLES[1 - index]);
      this.end();
      this.player();
      this.tables();
      this.mobs.removeAllElements();
      this.mobs.addElement(new Mob(2001L, 0, "Rowan", info[7], info[8], 200, 0));
      this.mobs.addElement(new Mob(3001L + index, 2, "Wolf", info[9], info[10], 80, 9));
      this.mobs.addElement(new Mob(4001L, 4, "Pup", info[11], info[12], 50, 0));
      this.mobs.addElement(new Mob(5001L + index, 1, "Chest", info[13], info[14], 1, 0));
      for (int i = 0; i < this.mobs.size(); i++) {
        this.spawn((Mob)this.mobs.elementAt(i));
      }
      o = this.begin(3073); // minimap markers: the chest of this map
      o.writeByte(1);
      o.writeByte(info[13] >> 4);
      o.writeByte(info[14] >> 4);
      o.writeByte(1);
      this.end();
    }

    /** 768: the player's data, with the hit points as a share of the maximum. */
    private void player() throws IOException {
      DataOutputStream o = this.begin(768);
      o.writeInt(0);
      o.writeInt(100);
      o.writeLong(KEY);
      o.writeByte(1);
      o.writeByte(0);
      o.writeShort(1);
      o.writeUTF(NAME);
      o.writeByte(this.hp * 100 / this.max);
      o.writeByte(100);
      o.writeByte(100);
      o.writeByte(100);
      o.writeInt(this.max);
      o.writeInt(100);
      o.writeInt(100);
      o.writeInt(100);
      o.writeInt(this.hp > 0 ? 8 : 16);
      o.writeByte(5);
      o.writeByte(10);
      o.writeByte(6);
      o.writeByte(0);
      o.writeByte(2);
      o.writeUTF("001000000000000000");
      this.end();
    }

    /** Skill table (1796), wheel (783), quick slots (788) and the stored settings (782/785/797/786). */
    private void tables() throws IOException {
      DataOutputStream o = this.begin(1796);
      o.writeShort(SKILLS.length);
      for (int i = 0; i < SKILLS.length; i++) {
        o.writeUTF(SKILLS[i][0]);
        o.writeUTF(SKILLS[i][1]);
        o.writeUTF("");
        o.writeShort(Integer.parseInt(SKILLS[i][2]));
        o.writeByte(0);
        o.writeByte(-1); // any rank
        o.writeByte(0);
        o.writeByte(1); // effect on the target
        o.writeByte(1); // needs a hostile target
        o.writeByte(0); // no cast time
        o.writeShort(Integer.parseInt(SKILLS[i][5]));
        o.writeByte(1);
        o.writeShort(-1);
        o.writeShort(Integer.parseInt(SKILLS[i][3]));
      }
      o.writeUTF("");
      o.writeUTF("");
      this.end();
      // wheel: 2 rows of 9; row 0 fills pages 0 and 1, the first 4 of row 1 page 2
      String[] wheel = { "s1", "s2", "00", "02", "04", "10", "01", "11", "", "12", "08", "07", "09",
          "", "", "", "", "" };
      o = this.begin(783);
      o.writeByte(2);
      for (int i = 0; i < wheel.length; i++) {
        o.writeUTF(wheel[i]);
      }
      this.end();
      o = this.begin(788);
      o.writeUTF(SKILLS[0][0]);
      o.writeUTF(SKILLS[1][0]);
      o.writeUTF("null");
      o.writeUTF("null");
      this.end();
      byte[] s = this.server.settings;
      o = this.begin(782);
      o.write(s, 13, 7);
      this.end();
      o = this.begin(785);
      o.write(s, 4, 6);
      this.end();
      this.begin(797).writeByte(s[1]);
      this.end();
      o = this.begin(786);
      o.write(this.server.volumes);
      this.end();
    }

    /** 1024: an entity appears, in the layout of its subtype. */
    private void spawn(Mob m) throws IOException {
      DataOutputStream o = this.begin(1024);
      o.writeByte(m.kind);
      o.writeLong(m.key);
      if (m.kind == 2) {
        o.writeByte(1);
        o.writeInt(1500);
        o.writeByte(0);
        o.writeShort(-1);
        o.writeByte(0);
      }
      o.writeShort(m.x);
      o.writeShort(m.y);
      switch (m.kind) {
      case 0:
        o.writeByte(0);
        o.writeByte(1); // the player's faction, so it can be invited
        o.writeByte(0);
        o.writeShort(1);
        o.writeUTF(m.name);
        o.writeByte(m.hp * 100 / m.max);
        o.writeByte(100);
        o.writeByte(100);
        o.writeInt(8);
        o.writeByte(4);
        o.writeByte(0);
        o.writeUTF("001000000000000000");
        break;
      case 1:
        o.writeByte(0);
        o.writeUTF(m.name);
        o.writeShort(279);
        o.writeUTF("FFD700");
        break;
      case 2:
        o.writeByte(1);
        o.writeShort(2);
        o.writeUTF(m.name);
        o.writeByte(m.hp * 100 / m.max);
        o.writeInt(0);
        o.writeByte(3);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(1);
        break;
      case 4:
        o.writeByte(m.hp * 100 / m.max);
        o.writeByte(0);
        o.writeByte(6);
        o.writeLong(KEY);
        o.writeShort(1);
        o.writeUTF(m.name);
        o.writeShort(500);
        o.writeInt(0x80C0FF);
        break;
      }
      this.end();
    }

    /** An attack (effect -1) or a skill on a target: damage, effects, death, the monster's blow back. */
    private void fight(long key, int power, int effect) throws IOException {
      Mob m = this.find(key);
      if (m == null || m.kind != 2 || m.hp <= 0 || this.hp <= 0) {
        return;
      }
      int damage = this.attack + power + (this.hits++ % 5) - 2;
      m.hp = Math.max(0, m.hp - damage);
      DataOutputStream o = this.begin(1282);
      o.writeLong(KEY);
      o.writeLong(m.key);
      this.end();
      if (effect >= 0) {
        o = this.begin(1793);
        o.writeLong(KEY);
        o.writeLong(m.key);
        o.writeShort(effect);
        o.writeByte(1);
        this.end();
        o = this.begin(1039);
        o.writeByte(3);
        o.writeLong(-1);
        o.writeByte(0);
        o.writeShort(effect);
        o.writeLong(m.key);
        this.end();
      }
      o = this.begin(1280);
      o.writeLong(m.key);
      o.writeByte(1);
      o.writeInt(-damage);
      this.end();
      o = this.begin(1028);
      o.writeLong(m.key);
      o.writeByte(m.hp * 100 / m.max);
      this.end();
      if (m.hp == 0) {
        o = this.begin(793);
        o.writeLong(m.key);
        o.writeByte(1);
        this.end();
        m.diedAt = System.currentTimeMillis();
        return;
      }
      int blow = Math.max(1, m.attack - this.defense);
      this.hp = Math.max(0, this.hp - blow);
      o = this.begin(1282);
      o.writeLong(m.key);
      o.writeLong(KEY);
      this.end();
      o = this.begin(1281);
      o.writeLong(KEY);
      o.writeByte(1);
      o.writeInt(-blow);
      this.end();
      this.playerHealth();
      if (this.hp == 0) {
        o = this.begin(793);
        o.writeLong(KEY);
        o.writeByte(1);
        this.end();
        this.diedAt = System.currentTimeMillis();
      }
    }

    private void playerHealth() throws IOException {
      DataOutputStream o = this.begin(1028);
      o.writeLong(KEY);
      o.writeByte(this.hp * 100 / this.max);
      o.writeByte(100);
      o.writeByte(100);
      o.writeByte(100);
      this.end();
    }

    /** Timed work: the dead leave and come back, the monster and the pet move, the player revives. */
    private void tick(long now) throws IOException {
      if (this.diedAt != 0 && now - this.diedAt > 5000) {
        this.diedAt = 0;
        this.hp = this.max;
        DataOutputStream o = this.begin(793);
        o.writeLong(KEY);
        o.writeByte(0);
        this.end();
        this.playerHealth();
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
            this.begin(1025).writeLong(m.key);
            this.end();
          }
        } else if (move && (m.kind == 2 || m.kind == 4)) {
          int dx = this.x - m.x, dy = this.y - m.y;
          int near = m.kind == 2 ? 24 : 32;
          if (Math.abs(dx) + Math.abs(dy) < (m.kind == 2 ? 96 : 400) && Math.abs(dx) + Math.abs(dy) > near) {
            m.x += Math.max(-16, Math.min(16, dx)); // toward the player
            m.y += Math.max(-16, Math.min(16, dy));
          } else if (m.kind == 2) {
            m.x = m.homeX + ((m.step++ & 1) == 0 ? 16 : -16); // to and fro around home
          } else {
            continue;
          }
          DataOutputStream o = this.begin(1026);
          o.writeLong(m.key);
          o.writeShort(m.x);
          o.writeShort(m.y);
          this.end();
        }
      }
    }

    /** 516: one point per map, the current one under the id the client got in 513. */
    private void worldMap() throws IOException {
      DataOutputStream o = this.begin(516);
      o.writeByte(1);
      o.writeUTF("World");
      o.writeShort(POINTS.length);
      for (int i = 0; i < POINTS.length; i++) {
        o.writeByte(POINTS[i][0]);
        o.writeByte(POINTS[i][1]);
        o.writeUTF(i < MAP_TITLES.length ? MAP_TITLES[i] : "Closed");
        o.writeInt(POINTS[i][2]);
      }
      byte[] bytes = readFile(resDir + WORLD_FILE);
      o.writeShort(bytes.length);
      o.write(bytes);
      this.end();
    }

    /** 788: the form's markup as 12544; an invite makes that player join the party, or leave it. */
    private void form(String name) throws IOException {
      if (name.startsWith("msg_goodfriend_invite.xml:")) {
        Mob m = this.find(Long.parseLong(name.substring(name.indexOf(':') + 1)));
        if (m == null || m.kind != 0) {
          return;
        }
        Long key = new Long(m.key);
        if (this.party.contains(key)) {
          this.party.removeElement(key);
          this.begin(2562).writeLong(m.key);
          this.end();
        } else {
          this.party.addElement(key);
          DataOutputStream o = this.begin(2561);
          o.writeLong(m.key);
          o.writeUTF(m.name);
          o.writeByte(m.hp * 100 / m.max);
          o.writeByte(100);
          o.writeByte(100);
          o.writeShort(1);
          o.writeUTF("001000000000000000");
          this.end();
          this.begin(2564).writeLong(m.key);
          this.end();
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
      this.begin(12544).write(markup.getBytes("UTF-8"));
      this.end();
    }
  }
}
