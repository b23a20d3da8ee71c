/*
 * Decodes incoming packets of its group into the static world state and builds outgoing packet
 * bodies, through a single instance from getInstance. handlePacket skips a leading short and then
 * switches on the type. The cases set map id, entry position, weather, point lists, NPC labels,
 * background colour and lighting. Map bytes either load synchronously into the point view (516) or
 * pass through a ByteHistory cache to LevelManager.loadMapAsync (518). Building the 513 body
 * clears ready, and loadMapAsync sets it again when a map load starts.
 */
package game.world;

import app.game.GameData;
import app.game.GameScreen;
import app.net2.Player;
import app.render.SpriteLoader;
import app.render.TileView;
import effect.WeatherEffect;
import net.PacketGroupHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketHandler implements PacketGroupHandler {
   /**
    * Cleared when the 513 body is built and set again by LevelManager.loadMapAsync.
    */
   public static boolean ready;
   private static PacketHandler instance;
   public static byte group = 1;
   /**
    * Recent map payloads, so that later packets can refer to them by index. Packet 519 sets its
    * capacity.
    */
   private ByteHistory history = new ByteHistory();

   private PacketHandler() {}

   public static PacketHandler getInstance() {
      if(instance == null) {
         instance = new PacketHandler();
      }

      return instance;
   }

   public static boolean isReady() {
      return ready;
   }

   /**
    * Negative lengths would otherwise reach an array allocation. Throwing here turns them into the
    * IOException that handlePacket declares.
    */
   private static void checkCount(int count) throws IOException {
      if(count < 0) {
         throw new IOException("Invalid count: " + count);
      }
   }

   @Override
   public final void handlePacket(short type, byte[] payload) throws IOException {
      ByteArrayInputStream bytes = new ByteArrayInputStream(payload);
      DataInputStream in = new DataInputStream(bytes);
      // The first short of every payload is read and ignored.
      in.readShort();
      switch(type) {
      case 513: {
         // The entry position is stored even when the player has no view. With a view, setTile
         // receives the row (y >> 4) first and the column second, and the last tile is synced to
         // the new one.
         LevelManager.mapId = in.readInt();
         LevelManager.playerName = in.readUTF();
         short posX = in.readShort();
         short posY = in.readShort();
         Player.getInstance().entryX = posX;
         Player.getInstance().entryY = posY;
         if(Player.getInstance().view != null) {
            Player.getInstance().view.setPosition(posX, posY, Player.getInstance().view.width, Player.getInstance().view.height);
            Player.getInstance().setTile((short)(Player.getInstance().view.getY() >> 4), (short)(Player.getInstance().view.getX() >> 4));
            Player.getInstance().lastTileColumn = Player.getInstance().tileColumn;
            Player.getInstance().lastTileRow = Player.getInstance().tileRow;
         }

         GameScreen.setScene((byte)3);
         break;
      }
      case 514:
         GameScreen.setScene((byte)0);
         Player.moveToFreeSpot(Player.getInstance());
         break;
      case 515: {
         byte kind = in.readByte();
         byte strength = in.readByte();
         WeatherEffect.getInstance().setup(kind, strength, strength, strength);
         break;
      }
      case 516:
         GameScreen.setLoading(false);
         // Only a flag byte of 1 builds the point view, and the string read next is discarded. The
         // selection defaults to point 0 unless a point id equals mapId, in which case the last
         // match wins. center stays (0, 0) when no point matches.
         if(in.readByte() == 1) {
            LevelManager.previousPoint = 0;
            LevelManager.selectedPoint = 0;
            byte[] center = new byte[2];
            in.readUTF();
            short count = in.readShort();
            checkCount(count);
            LevelManager.pointCoords = new byte[count << 1];
            LevelManager.pointNames = new String[count];
            LevelManager.pointIds = new int[count];

            for(int i = 0; i < count; ++i) {
               LevelManager.pointCoords[i << 1] = in.readByte();
               LevelManager.pointCoords[(i << 1) + 1] = in.readByte();
               LevelManager.pointNames[i] = in.readUTF();
               LevelManager.pointIds[i] = in.readInt();
               if(LevelManager.mapId == LevelManager.pointIds[i]) {
                  LevelManager.selectedPoint = (byte)i;
                  LevelManager.previousPoint = (byte)i;
                  center[0] = LevelManager.pointCoords[i << 1];
                  center[1] = LevelManager.pointCoords[(i << 1) + 1];
               }
            }

            // The map is decoded on this thread and loaded in mode 1. The camera is then centred
            // on the matched point's tile.
            short mapLength = in.readShort();
            checkCount(mapLength);
            byte[] mapData = new byte[mapLength];
            GameData.readFully(in, mapData);
            LevelManager.unloadLevel();
            LevelManager.loadLevel(SpriteLoader.loadMap(LevelManager.decoder.decode(mapData), LevelManager.map), (byte)1);
            LevelManager.map.reset();
            LevelManager.centerCamera((center[0] << 4) - (GameScreen.screenWidth >> 1), (center[1] << 4) - (GameScreen.screenHeight >> 1));
            GameScreen.setScene((byte)7);
            GameScreen.instance.onMapLoaded();
         }
         break;
      case 518: {
         byte[] mapData;
         // Value 0 carries inline bytes, which are also cached. Value 2 gives an empty array, and
         // 3 reuses a cached entry by index, which getAt also moves to the most recent slot. Any
         // other value passes null to the loader.
         switch(in.readByte()) {
         case 0: {
            short length = in.readShort();
            checkCount(length);
            mapData = new byte[length];

            for(int i = 0; i < length; ++i) {
               mapData[i] = in.readByte();
            }

            this.history.add(mapData);
            break;
         }
         case 2:
            mapData = new byte[0];
            break;
         case 3: {
            byte index = in.readByte();
            mapData = this.history.getAt(index);
            if(mapData == null) {
               throw new IOException("Invalid history index: " + index);
            }
            break;
         }
         default:
            mapData = null;
            break;
         }

         ByteHistory.startMapLoad(mapData);
         break;
      }
      case 519: {
         // The size must be at least 1. The history is cleared so that its entries match the new
         // limit.
         byte size = in.readByte();
         if(size < 1) {
            throw new IOException("Invalid history size: " + size);
         }

         ByteHistory.maxSize = size;
         this.history.clear();
         break;
      }
      case 520: {
         LevelManager.playerName = in.readUTF();
         byte kind = in.readByte();
         byte strength = in.readByte();
         WeatherEffect.getInstance().setup(kind, strength, strength, strength);
         byte count = in.readByte();
         checkCount(count);
         LevelManager.npcPositions = null;
         // Columns 0 and 1 hold the short tile coordinates, and columns 2 to 4 hold single bytes.
         LevelManager.npcPositions = new short[count][5];
         LevelManager.npcNames = new String[count];

         for(int i = 0; i < count; ++i) {
            LevelManager.npcPositions[i][0] = in.readShort();
            LevelManager.npcPositions[i][1] = in.readShort();
            LevelManager.npcPositions[i][2] = in.readByte();
            LevelManager.npcPositions[i][3] = in.readByte();
            LevelManager.npcPositions[i][4] = in.readByte();
            LevelManager.npcNames[i] = in.readUTF();
         }
         break;
      }
      case 523:
         if(in.readByte() == 0) {
            LevelManager.backgroundColor = -4318939;
         } else {
            LevelManager.backgroundColor = -15748305;
         }
         break;
      case 525: {
         int light = in.readInt();
         // -1 turns lighting off and clears the tile cache only when lighting was on. Any other
         // value turns lighting on, and clears the cache when lighting was off or the light level
         // changes.
         if(light == -1) {
            if(TileView.lightingEnabled) {
               LevelManager.currentLevel.tileCache.clear();
            }

            LevelManager.map.setLighting(false, 0);
         } else {
            if(!TileView.lightingEnabled || TileView.ambientLight != light) {
               LevelManager.currentLevel.tileCache.clear();
            }

            LevelManager.map.setLighting(true, light);
         }
         break;
      }
      default:
         break;
      }

      in.close();
      bytes.close();
   }

   @Override
   public final byte[] buildBody(short type) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      switch(type) {
      case 513:
         // ready is cleared before the player's tile column and row are sent.
         ready = false;
         out.writeByte(Player.getInstance().tileColumn);
         out.writeByte(Player.getInstance().tileRow);
         break;
      default:
         break;
      }

      byte[] result = bytes.toByteArray();
      out.close();
      bytes.close();
      return result;
   }

   @Override
   public final byte getGroup() {
      return group;
   }
}
