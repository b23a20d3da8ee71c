/*
 * Ties the game together. The constructor loads all data tables, registers four
 * PacketGroupHandlers keyed by their group byte and opens the server connection. startThread then
 * runs a 50 ms loop of updateGame and repaint for as long as this object is the static instance.
 * Outgoing packets go through send, which asks the group's handler for the body, and incoming ones
 * are processed inside updateGame. scene and the other statics are shared with other classes, and
 * paint, pointer input and the scene 3 to 4 step all branch on scene.
 */
package app.game;

import android.util.Log;
import app.canvas.Graphics;
import app.canvas.Image;
import app.midlet.MidletActivity;
import app.net2.Actor;
import app.net2.CharacterSprite;
import app.net2.EntityManager;
import app.net2.Player;
import app.render.PlatformCallbacks;
import app.render.SpriteLoader;
import app.render.TileMap;
import app.ui.AnchorElement;
import app.ui.Widget;
import app.ui.Form;
import app.ui.GameCanvas;
import app.ui.ImageLibrary;
import app.ui.NodeCallback;
import app.ui.Painter;
import app.ui.TextMetrics;
import effect.EffectManager;
import effect.EffectRegistry;
import effect.WeatherEffect;
import game.world.LevelManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import net.PacketGroupHandler;
import net.ConnectionBase;
import net.ConnectionFactory;

/**
 * The game screen: loads the data, owns the server connection and the packet handlers, runs the
 * game thread and paints the world, the HUD and the notices by scene. Forms are painted by
 * GameCanvas.paintFrame; their commands come back through handle.
 */
public final class GameScreen extends GameCanvas implements NodeCallback, PlatformCallbacks {
   /**
    * Set by the constructor; the game thread stops once another GameScreen replaces it.
    */
   public static GameScreen instance;
   // 3 = own position known, the map still loading; 4 = walking in the world; 7 = world-map points.
   public static byte scene = 0;
   public static byte uiState;
   public static byte loadState = 0;
   public static byte netState;
   public static byte displayMode;
   public static boolean enabled;
   public static boolean pathMode;
   public static boolean autoMoving;
   public static boolean chatOpen;
   public static boolean pendingCharge;
   public static boolean soundOn = true;
   public static int frameTick = 0;
   public static GameData gameData;
   public static Vector noticeList = new Vector();
   /**
    * Parallel to noticeList: entry i is how many seconds notice i stays, and both lose index 0
    * together.
    */
   private static Vector noticeDurations = new Vector();
   /**
    * End time of the front notice, in lastFrameTime units; 0 means its timer has not started.
    */
   private static long noticeEnd = 0L;
   public static int noticeLevel;
   public static Form uiForm;
   public static TileMap[] sceneCache;
   public static Image packageIconCopy;
   public byte[] settings = new byte[20];
   public short[][] mapMarkers;
   public int selectedTab = -1;
   public int statValue;
   public boolean waiting;
   public byte chatMode;
   public byte chatChannel;
   public String chatText = "";
   public long chatTarget;
   /**
    * Maps a Byte group to its handler; a second handler with the same group replaces the first.
    */
   private Hashtable handlers = new Hashtable();
   private ConnectionBase connection;
   private LevelManager levelManager;
   /**
    * Offset set by scrollBy and added to every drawImage destination.
    */
   private int originX;
   private int originY;

   public GameScreen(MidletActivity midlet) {
      super(midlet);
      // Published first; the game thread's loop condition compares against this field.
      instance = this;
      // GameData is the only loader of words.txt; ChatLog.init below already needs its words.
      gameData = new GameData();
      // forms paint their panels with it (GameCanvas.paintFrame hands it to paintContents)
      this.setPainter(gameData);
      SoundManager.init();
      ImageLibrary.getInstance().loadResources();
      CharacterSprite.loadTables();
      CharacterSprite.loadTables1();
      EffectRegistry.loadData();
      Player.ensureInstance();
      this.levelManager = new LevelManager(this, screenWidth, screenHeight);
      ChatLog.init();
      // Each handler is keyed by its getGroup byte, and send finds the body builder under the same
      // key.
      this.register(ProtocolHandler.getInstance());
      this.register(game.world.PacketHandler.getInstance());
      this.register(app.net2.PacketHandler.getInstance());
      this.register(PacketCodec.getInstance());
      // ConnectionFactory gives null for an address it cannot use; a socket opens on its first send.
      this.connection = ConnectionFactory.create(midlet.getProperty("server"));
      if (this.connection != null) {
         this.connection.send(null);
      }
   }

   private void register(PacketGroupHandler handler) {
      // The group is boxed as a Byte so it matches the Byte keys handlerForGroup looks up; Byte
      // keys compare by value.
      this.handlers.put(new Byte(handler.getGroup()), handler);
   }

   public final PacketGroupHandler handlerForGroup(Byte group) {
      // Null for a group with no registered handler.
      return (PacketGroupHandler)this.handlers.get(group);
   }

   /**
    * Sends [type hi][type lo], the body the group's handler builds, then arg as UTF when given.
    */
   public final void send(byte group, short type, String arg) {
      // Without a connection every send is dropped, with nothing returned or logged.
      if (this.connection == null) {
         return;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Type 516 goes out as 0x02 0x04. The UTF argument, when present, carries its own 2-byte
         // length.
         out.writeShort(type);
         // The group must have a registered handler, since handlerForGroup gives null otherwise.
         out.write(this.handlerForGroup(new Byte(group)).buildBody(type));
         if (arg != null) {
            out.writeUTF(arg);
         }

         this.connection.send(bytes.toByteArray());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Called on a frame whose checksum does not match; the frame is still processed.
    */
   public final void onChecksumMismatch() {
      Log.w("GameScreen", "checksum mismatch in a received frame");
   }

   public static long getTime() {
      return System.currentTimeMillis();
   }

   public final void startThread() {
      (new Thread(new Runnable() {
         public void run() {
            // The loop ends when instance points at another GameScreen, or on interrupt. Each pass
            // is one update, one repaint and a 50 ms sleep, so at most about 20 frames a second.
            while (instance == GameScreen.this) {
               updateGame();
               repaint();
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  return;
               }
            }
         }
      })).start();
   }

   @Override
   public final void updateGame() {
      if (this.connection != null) {
         try {
            // The cast keeps only the low 32 bits of the millisecond clock, so the value passed
            // can wrap and be negative.
            this.connection.processIncoming((int)getTime());
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // The map of 518 loads on its own thread; once it is done the level goes on screen.
      if (scene == 3 && SpriteLoader.progress == 128 && LevelManager.currentLevel != null) {
         // The step to scene 4 makes this branch run only on the first frame the loader reports
         // done.
         LevelManager.reloadLevel();
         setScene((byte)4);
      }

      if (scene == 4) {
         // Entities and the chat log advance only in scene 4.
         EntityManager.update();
         ChatLog.tick();
      }

      // Recomputed every frame from whether a child named "chatf" exists.
      chatOpen = this.findChild("chatf") != null;
      ++frameTick;
   }

   @Override
   public final void paint(Graphics g) {
      // Resetting the clip first undoes any clip left over from the previous frame's drawing.
      g.setClip(0, 0, screenWidth, screenHeight);
      // Scenes 4 and 7 clear to the level's background colour, and every other scene clears to
      // black.
      g.setColorRgb(scene == 4 || scene == 7 ? LevelManager.backgroundColor : 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (scene == 4 || scene == 7) {
         this.levelManager.render(g);
      }

      // Drawing order sets the layering: effects and weather, then entities, then HUD, party and
      // chat lines on top.
      if (scene == 4) {
         EffectManager.getInstance().update(g);
         WeatherEffect.getInstance().draw(g);
         EntityManager.paint(g);
         Player.getInstance().paintHud(g);
         Player.getInstance().paintParty(g);
         ChatLog.renderMessages(g);
      }

      // Drawn last so the notice bar covers the world.
      this.paintNotice(g);
   }

   /**
    * Called after a full-screen form is painted, so the notice line stays on top of it.
    */
   @Override
   public final void paintOverlay(Graphics g, boolean covered) {
      // Without a covering form nothing more is drawn here.
      if (covered) {
         this.paintNotice(g);
      }
   }

   private void paintNotice(Graphics g) {
      if (noticeList.size() > 0) {
         // The timer starts on the first frame the notice is painted, not when it is queued. A
         // 3-second notice first painted at lastFrameTime 10000 ends at 13000.
         if (noticeEnd == 0L) {
            noticeEnd = lastFrameTime + ((Integer)noticeDurations.elementAt(0)).intValue() * 1000L;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColorRgb(0);
         // The bar is four pixels taller than one text line, with the text 2 pixels down from the
         // top.
         g.fillRect(0, 0, screenWidth, TextMetrics.lineHeight + 4);
         Widget.drawAlignedText(g, (String)noticeList.elementAt(0), screenWidth >> 1, 2, 2, -1, -16777216, 17);
         // Removal comes after drawing, so an expired notice still shows for one last frame, and
         // the next notice's timer starts on the following paint.
         if (lastFrameTime >= noticeEnd) {
            noticeList.removeElementAt(0);
            noticeDurations.removeElementAt(0);
            noticeEnd = 0L;
         }
      }
   }

   /**
    * Queues a line for the notice bar at the top, shown for the given number of seconds.
    */
   public static void addLogMessage(String text, int seconds) {
      // Both vectors are appended together so their indexes stay aligned.
      noticeList.addElement(text);
      noticeDurations.addElement(new Integer(seconds));
   }

   public static void setScene(byte s) {
      scene = s;
   }

   public static void setLoading(boolean loading) {
      loadState = (byte)(loading ? 1 : 0);
   }

   public static void drawPortrait(Graphics g, Actor actor, int x, int y) {
      CharacterSprite.drawPreview(g, actor.appearance, x, y, false);
   }

   /**
    * Shows a form: the first one is taken by the canvas, later ones stack on the topmost form.
    */
   private void show(Form form) {
      // A null form is ignored.
      if (form != null) {
         if (this.getActiveScreen() == null) {
            this.accept(form);
         } else {
            this.getActiveScreen().accept(form);
         }
      }
   }

   public final void openStream(InputStream stream) {
      // Anything the parser returns that is not a Form is discarded.
      Widget form = Widget.parse(stream, this, this);
      if (form instanceof Form) {
         this.show((Form)form);
      }
   }

   public final void openScreen(String path) {
      this.openStream(GameData.openResource(path));
   }

   /**
    * Packet 12544: the rest of the payload is a form sent by the server, the answer that input
    * waited for.
    */
   public final void loadFromStream(DataInputStream dis) {
      try {
         // Reads as many bytes as available() reports and treats them as one form.
         byte[] data = new byte[dis.available()];
         dis.readFully(data);
         // Input is turned back on before parsing, so it is on again even if no form results.
         this.setInputEnabled(true);
         this.openStream(new ByteArrayInputStream(data));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   // Quick-menu entry "chat": the chat form with the current channel's lines.
   public final void openChat() {
      this.show(ChatLog.form);
      // The refresh uses the channel already selected, so reopening the chat keeps the last
      // channel.
      ChatLog.refreshChannelState(ChatLog.filterChannel);
   }

   // Quick-menu entry "team": the party list as a form of member links.
   public final void openPartyList() {
      // The party menu goes through the same stream parse path as server forms.
      this.openStream(Painter.toStream(Player.getInstance().buildMenu("0")));
   }

   // Quick-menu entry "world map": asks for the points of the map; the answer is packet 516.
   public final void requestWorldMap(int mapId) {
      // Sets loadState to 1 before the request goes out.
      setLoading(true);
      this.send(game.world.PacketHandler.group, (short)516, null);
   }

   // A world-map point is confirmed: travel there.
   public final void selectTarget(int pointId) {
      // Same packet type as the request, told apart by the point id sent as a decimal UTF string:
      // point 42 sends "42".
      this.send(game.world.PacketHandler.group, (short)516, Integer.toString(pointId));
   }

   // The point picker reads keys only while no form is open.
   public final void onMapLoaded() {
      this.clearStack();
   }

   public final void openMenu() {
      menuOpen = true;
   }

   /**
    * A picture (kind 0) or model (kind 1) the client lacks is asked for by name, as 270 + kind;
    * ProtocolHandler stores the answer as record "cli"/"cld" + name and uses it.
    */
   @Override
   public final void requestResource(byte kind, String name) {
      // Kind 0 with name "12" is logged, then sent as type 270 with the UTF argument "12".
      Log.w("GameScreen", "missing resource " + kind + ":" + name);
      this.send(ProtocolHandler.group, (short)(270 + kind), name);
   }

   /**
    * Commands the forms pass on: "x:<form>:<args>" asks the server for a form; the chat form's send
    * button sends the typed line, privately when its command starts with the target's id; "ch:<n>"
    * picks the chat channel; "exitPath:1" and "exitStay:1" confirm the prompts of those forms.
    */
   @Override
   public final void handle(Widget node, String cmd) {
      // Splits at the first colon: "x:shop:3" gives event "x" and rest "shop:3". With no colon,
      // event is the whole command and rest is empty.
      int colon = cmd.indexOf(':');
      String event = colon < 0 ? cmd : cmd.substring(0, colon);
      String rest = colon < 0 ? "" : cmd.substring(colon + 1);
      if (event.equals("x")) {
         // Everything after "x:" goes out as the UTF argument of type 788.
         this.send(ProtocolHandler.group, (short)788, rest);
      } else if (ChatLog.form != null && node == ChatLog.form.findByName("send")) {
         // The typed text arrives as the last "name=value" pair appended to the command.
         int eq = cmd.lastIndexOf('=');
         // With no '=' in the command the line is empty.
         this.chatText = eq < 0 ? "" : cmd.substring(eq + 1);
         // The line goes out on the channel the chat form is currently filtered to.
         this.chatChannel = ChatLog.filterChannel;
         try {
            // A numeric event is the private target's id and selects 4609, e.g. "1234:..." goes to
            // 1234. Any non-numeric event falls to the public 4608.
            this.chatTarget = Long.parseLong(event);
            this.send(PacketCodec.group, (short)4609, null);
         } catch (NumberFormatException e) {
            this.send(PacketCodec.group, (short)4608, null);
         }
      } else if (event.equals("ch")) {
         // A channel anchor of the chat form: that channel's lines are shown, and lines go out on it.
         byte channel = Byte.parseByte(AnchorElement.readUntil(new StringBuffer(rest), ':'));
         // The refresh runs before filterChannel changes, so the new channel is passed to it
         // explicitly.
         ChatLog.refreshChannelState(channel);
         ChatLog.filterChannel = channel;
      } else if (event.equals("exitPath") && rest.startsWith("1")) {
         // The path prompt stands in for the abortMove a direction key does outside path mode.
         Player.getInstance().abortMove();
      } else if (event.equals("exitStay") && rest.startsWith("1")) {
         // Leaving auto-battle: the request that entered it.
         this.send(app.net2.PacketHandler.group, (short)12546, null);
      }
   }

   @Override
   public final InputStream openResource(String path) {
      return GameData.openResource(path);
   }

   @Override
   public final void scrollBy(int dx, int dy) {
      // Stores the offset instead of adding to it: two calls with (5, 0) leave originX at 5, not
      // 10.
      this.originX = dx;
      this.originY = dy;
   }

   /**
    * Draws image at (x, y) cut to the rectangle (clipX, clipY, width, height), all moved by the
    * offset of the last scrollBy.
    */
   @Override
   public final void drawImage(Image image, int x, int y, int clipX, int clipY, int width, int height) {
      if (width > 0 && height > 0) {
         // The source offset is the clip corner relative to the image. An image at (10,20) cut at
         // (15,25) draws its source from (5,5), placed at (15,25) plus the origin.
         this.graphics.drawRegion(image, clipX - x, clipY - y, width, height, 0, clipX + this.originX, clipY + this.originY);
      }
   }

   @Override
   public final void onPointerReleased(int x, int y) {
      // Releases go to the player in scene 4 and to the world-map click handler in scene 7; every
      // other scene ignores them.
      if (scene == 4) {
         Player.getInstance().onPointerReleased(x, y);
      } else if (scene == 7) {
         LevelManager.handleClick(x, y);
      }
   }

   @Override
   public final void onPointerDragged(int x, int y) {
      // Drags are passed on only in scene 4.
      if (scene == 4) {
         Player.getInstance().onPointerDragged(x, y);
      }
   }
}
