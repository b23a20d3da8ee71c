/*
 * Holds the shared static state for the playable level and for a point-selection view, and drives
 * both from render. PacketHandler and MapLoader fill the static fields (currentLevel,
 * pendingLevel, the point arrays and the NPC labels), and this class reads them. loadLevel and
 * unloadLevel attach and detach a level's two layers on the shared TileView map, and centerCamera
 * positions that view. In mode 0, render draws the level, its entities and the NPC names. In mode
 * 1 it draws named points, moves the selection from held keys or clicks, and slides the camera
 * between points. findPath runs an A* search on passability taken from isWalkable.
 */
package game.world;

import app.canvas.Graphics;
import app.game.MapDecoder;
import app.game.GameData;
import app.game.GameScreen;
import app.net2.EntityManager;
import app.net2.GameObject;
import app.net2.Player;
import app.render.AnimatedSprite;
import app.render.Drawable;
import app.render.PlatformCallbacks;
import app.render.QualityConfig;
import app.render.SpriteLoader;
import app.render.TileMap;
import app.render.TileView;
import app.ui.Widget;
import app.ui.GameCanvas;
import app.ui.ImageLibrary;
import app.ui.TextMetrics;

import java.util.Vector;

public final class LevelManager {
   public static TileView map;
   public static TileMap currentLevel;
   /**
    * Each row holds a tile x, a tile y and three byte values read by packet 520. Render uses only
    * the first two, shifted left by 4 to get pixels.
    */
   public static short[][] npcPositions;
   public static String[] npcNames;
   public static String[] pointNames;
   /**
    * Tile x and y of point i are stored at indices 2i and 2i + 1. pointNames and pointIds share
    * index i, and a pointIds entry of -1 marks a point that can be neither selected nor confirmed.
    */
   public static byte[] pointCoords;
   public static int[] pointIds;
   /**
    * The point the camera last settled on. While it differs from selectedPoint, render keeps
    * sliding the camera.
    */
   public static byte previousPoint;
   /**
    * Set by MapLoader. isWalkable prefers it over currentLevel, and the point view reloads it in
    * mode 0 when it is left.
    */
   static TileMap pendingLevel;
   public static MapDecoder decoder = new MapDecoder();
   public static String playerName = "";
   /**
    * Compared with pointIds to mark the current map's point and to choose the first selection in
    * packet 516.
    */
   public static int mapId = -1;
   public static int backgroundColor = -4318939;
   /**
    * 0 draws the level with entities, and 1 draws the point-selection view set up by packet 516.
    */
   public static byte mode = 0;
   static byte selectedPoint = 0;
   private int frameCount;
   /**
    * Value of GameCanvas.lastFrameTime after which animated sprites step again.
    */
   private long nextStepTime;
   /**
    * Counts camera slide frames from 1 to 4 between two points.
    */
   private byte stepCounter;

   /**
    * If the view cannot be created, the exception is printed and map keeps its previous value.
    */
   public LevelManager(PlatformCallbacks callbacks, int width, int height) {
      try {
         map = TileView.create(width, height, callbacks);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Linear scan for the smallest totalCost, where ties keep the earlier node. The list must not
    * be empty, because elementAt(0) is read first.
    */
   private static PathNode findLowestCost(Vector nodes) {
      PathNode best = (PathNode)nodes.elementAt(0);
      int size = nodes.size();
      int i = 0;

      while(i < size) {
         PathNode node = (PathNode)nodes.elementAt(i);
         if(node.totalCost < best.totalCost) {
            best = node;
         }

         ++i;
      }

      return best;
   }

   /**
    * Returns the first node in the open list whose packedTile matches, or null.
    */
   private static PathNode findOpenNode(Vector nodes, int position) {
      int size = nodes.size();

      for(int i = 0; i < size; ++i) {
         PathNode node = (PathNode)nodes.elementAt(i);
         if(node.packedTile == position) {
            return node;
         }
      }

      return null;
   }

   // A* search over tiles encoded as x * 100 + y; the path is returned goal first, without the start tile.
   public static final Vector findPath(int startX, int startY, int goalX, int goalY, int moveType) {
      // Tiles pack as x * 100 + y, so (3, 7) becomes 307. A neighbour offset of stepX * 100 +
      // stepY then moves one tile in each axis: 307 - 100 - 1 = 206, which is (2, 6).
      int start = startY + startX * 100;
      int goal = goalX * 100 + goalY;
      Vector open = new Vector();
      Vector closed = new Vector();
      Vector path = new Vector();
      open.addElement(new PathNode(start, 0, 0));
      int iterations = 0;
      int maxIterations;
      // The search expands at most 51 or 501 nodes, because the test uses iterations++ <= max.
      // Move types 5 and 11 get the larger budget. When the budget runs out, the loop ends with
      // found still false.
      if(moveType != 5 && moveType != 11) {
         maxIterations = 50;
      } else {
         maxIterations = 500;
      }

      boolean found = false;
      while(open.size() != 0 && iterations++ <= maxIterations) {
         PathNode current = findLowestCost(open);
         open.removeElement(current);
         closed.addElement(current);
         if(current.packedTile == goal) {
            found = true;
            break;
         }

         // The nine directions cover the 3 x 3 block around the current tile, and dir 4 (stepX =
         // stepY = 0) is the tile itself.
         for(int dir = 0; dir < 9; ++dir) {
            if(dir != 4) {
               int stepY = dir % 3 - 1;
               int stepX = dir / 3 - 1;
               int neighbour = current.packedTile + stepX * 100 + stepY;
               int currentX = current.packedTile / 100;
               int currentY = current.packedTile % 100;
               int nextX = neighbour / 100;
               int nextY = neighbour % 100;
               // A neighbour is considered only when it is walkable and not already closed.
               if((nextX == currentX && nextY == currentY || isWalkable((short)nextX, (short)nextY))
                     && findClosedNode(closed, neighbour) == null) {
                  PathNode existing = findOpenNode(open, neighbour);
                  if(existing == null) {
                     // The heuristic is Manhattan distance times 10. A diagonal step costs 14 and
                     // a straight step costs 10. From (2, 6) to a goal at (5, 9) the heuristic is
                     // (3 + 3) * 10 = 60.
                     int heuristic = (Math.abs(goal % 100 - nextY) + Math.abs(goal / 100 - nextX)) * 10;
                     PathNode node;
                     if(Math.abs(stepY) == Math.abs(stepX)) {
                        node = new PathNode(neighbour, current.cost + 14, heuristic);
                     } else {
                        node = new PathNode(neighbour, current.cost + 10, heuristic);
                     }

                     node.parent = current;
                     open.addElement(node);
                  } else {
                     // For a node already open, the step type is recovered from the packed
                     // difference: ±99 and ±101 are diagonals. Existing node 206 seen from current
                     // 307 gives -101, so the cost is current.cost + 14.
                     int offset = existing.packedTile - current.packedTile;
                     int cost;
                     if(offset != -100 - 1 && offset != -100 + 1 && offset != 100 - 1 && offset != 100 + 1) {
                        cost = current.cost + 10;
                     } else {
                        cost = current.cost + 14;
                     }

                     // The node is relinked only when the new route is cheaper. totalCost is
                     // recomputed because findLowestCost ranks on it.
                     if(existing.cost > cost) {
                        existing.parent = current;
                        existing.cost = cost;
                        existing.totalCost = existing.cost + existing.heuristic;
                     }
                  }
               }
            }
         }
      }

      if(found) {
         // The goal node is the last one in closed, because the loop breaks right after adding it.
         PathNode last = (PathNode)closed.elementAt(closed.size() - 1);
         path.addElement(last);

         // Parents are walked back toward the start; the start tile is added only as the goal.
         for(PathNode node = last.parent; node != null && node.packedTile != start; node = node.parent) {
            path.addElement(node);
         }
      } else if(moveType == 5 || moveType == 11) {
         GameScreen.addLogMessage(GameData.getWord(203), 5);
         Player.getInstance().abortMove();
         EntityManager.target = Player.getInstance();
      }

      return path;
   }

   /**
    * Calling this without a loaded level only clears currentLevel. Afterwards isWalkable can
    * answer only from pendingLevel.
    */
   public static void unloadLevel() {
      if(currentLevel != null) {
         map.removeLayer(currentLevel.backLayer);
         map.removeLayer(currentLevel.frontLayer);
         map.flush();
      }

      currentLevel = null;
   }

   // Moves the selection to the nearest usable point in the given direction (0 up, 1 down, 2 left, 3 right).
   private static void chooseNextPoint(int direction) {
      byte next;
      if(direction >= 0 && direction < 4) {
         // Coordinates of the selected point, taken from the interleaved pointCoords array.
         short x = pointCoords[selectedPoint << 1];
         short y = pointCoords[(selectedPoint << 1) + 1];
         // The score weights the offset across the travel direction three times. Moving up from
         // (10, 10), a point at (10, 4) scores 6, while one at (6, 8) scores 4 * 3 + 2 = 14, so
         // (10, 4) wins. Only points strictly on that side with a pointIds entry other than -1
         // qualify, and with none the selection stays put.
         int bestDistance = 1000;
         byte current = selectedPoint;
         int candidate;
         switch((byte)direction) {
         case 0:
            candidate = current;
            for(int i = 0; i < pointCoords.length >> 1; ++i) {
               if(i != selectedPoint) {
                  int distance = Math.abs(x - pointCoords[i << 1]) * 3 + Math.abs(y - pointCoords[(i << 1) + 1]);
                  if(bestDistance > distance && y > pointCoords[(i << 1) + 1] && pointIds[i] != -1) {
                     candidate = i;
                     bestDistance = distance;
                  }
               }
            }
            break;
         case 1:
            candidate = current;
            for(int i = 0; i < pointCoords.length >> 1; ++i) {
               if(i != selectedPoint) {
                  int distance = Math.abs(x - pointCoords[i << 1]) * 3 + Math.abs(pointCoords[(i << 1) + 1] - y);
                  if(bestDistance > distance && y < pointCoords[(i << 1) + 1] && pointIds[i] != -1) {
                     candidate = i;
                     bestDistance = distance;
                  }
               }
            }
            break;
         case 2:
            candidate = current;
            for(int i = 0; i < pointCoords.length >> 1; ++i) {
               if(i != selectedPoint) {
                  int distance = Math.abs(x - pointCoords[i << 1]) + Math.abs(y - pointCoords[(i << 1) + 1]) * 3;
                  if(bestDistance > distance && x > pointCoords[i << 1] && pointIds[i] != -1) {
                     candidate = i;
                     bestDistance = distance;
                  }
               }
            }
            break;
         case 3:
            candidate = current;
            for(int i = 0; i < pointCoords.length >> 1; ++i) {
               if(i != selectedPoint) {
                  int distance = Math.abs(x - pointCoords[i << 1]) + Math.abs(y - pointCoords[(i << 1) + 1]) * 3;
                  if(bestDistance > distance && x < pointCoords[i << 1] && pointIds[i] != -1) {
                     candidate = i;
                     bestDistance = distance;
                  }
               }
            }
            break;
         default:
            candidate = current;
            break;
         }

         next = (byte)candidate;
         if(next == -1) {
            next = selectedPoint;
         }
      } else {
         next = selectedPoint;
      }

      selectedPoint = next;
   }

   /**
    * Callers pass the target pixel minus half the screen size, so the target ends up at the screen
    * centre. The offset is negated and shifted left 16 bits before scrollBy.
    */
   public static void centerCamera(int x, int y) {
      map.moveTo(-16, -16);
      map.scrollBy(-x << 16, -y << 16);
   }

   /**
    * The previous layers are not removed here. handleClick, render and packet 516 call unloadLevel
    * first. The camera is recentred on the player only when the player has a view.
    */
   public static void loadLevel(TileMap level, byte newMode) {
      TileMap.instance = level;
      currentLevel = level;
      mode = newMode;
      map.addLayer(level.backLayer);
      map.addLayer(level.frontLayer);
      map.setFillColor(level.backgroundColor);
      map.markAllDirty();
      if(Player.getInstance().view != null) {
         map.reset();
         centerCamera(Player.getInstance().view.getX() - (GameScreen.screenWidth >> 1), Player.getInstance().view.getY() - (GameScreen.screenHeight >> 1));
      }

   }

   /**
    * ready and the progress value are set before the thread starts, and MapLoader sets progress to
    * 128 when it finishes. The NPC labels are dropped so that old names are not drawn until packet
    * 520 refills them.
    */
   public static final void loadMapAsync(byte[] data) {
      PacketHandler.ready = true;
      SpriteLoader.progress = 0;
      (new Thread(new MapLoader(data))).start();
      npcPositions = null;
   }

   public static boolean isWalkable(short x, short y) {
      return pendingLevel != null?pendingLevel.isPassableAt(x, y):currentLevel.isPassableAt(x, y);
   }

   /**
    * Same linear match as findOpenNode, applied to the closed list.
    */
   private static PathNode findClosedNode(Vector nodes, int position) {
      int size = nodes.size();

      for(int i = 0; i < size; ++i) {
         PathNode node = (PathNode)nodes.elementAt(i);
         if(node.packedTile == position) {
            return node;
         }
      }

      return null;
   }

   /**
    * Reattaches the pending level in mode 0, as the point view does when it closes.
    */
   public static void reloadLevel() {
      loadLevel(pendingLevel, (byte)0);
   }

   /**
    * A tap in the bottom-right corner, (2 * lineHeight + 5) wide and (lineHeight + 5) tall, leaves
    * the point view for scene 4. Any other tap is tested against a 32-pixel box around each usable
    * point. The first hit on a point selects it, and a second hit on the same point confirms it
    * through selectTarget and disables input.
    */
   public static void handleClick(int x, int y) {
      if(x > GameScreen.screenWidth - TextMetrics.lineHeight * 2 - 5 && y > GameScreen.screenHeight - TextMetrics.lineHeight - 5) {
         unloadLevel();
         loadLevel(pendingLevel, (byte)0);
         GameScreen.setScene((byte)4);
      } else {
         byte hit = -1;

         for(int i = 0; i < pointCoords.length >> 1; ++i) {
            int worldX = pointCoords[i << 1] << 4;
            int worldY = pointCoords[(i << 1) + 1] << 4;
            int screenX = Drawable.toScreenX(worldX);
            int screenY = Drawable.toScreenY(worldY);
            if(screenX > 0 && screenY > 0 && x > screenX - 16 && y > screenY - 16 && x < screenX + 16 && y < screenY + 16 && pointIds[i] != -1) {
               hit = (byte)i;
               break;
            }
         }

         if(hit != -1) {
            if(selectedPoint == hit) {
               GameScreen.instance.selectTarget(pointIds[selectedPoint]);
               GameScreen.instance.setInputEnabled(false);
               return;
            }

            selectedPoint = hit;
         }
      }
   }

   /**
    * Tiles are 16 pixels, so pixel (37, 50) maps to tile (2, 3).
    */
   public static boolean isWalkablePixel(int x, int y) {
      return isWalkable((short)(x >> 4), (short)(y >> 4));
   }

   /**
    * Animation advance is decided once per frame and applied to both layers, so every sprite steps
    * together at most once per 150 ms. Both layer loops start at index 1, and the front layer
    * animates only when QualityConfig.shadows is set.
    */
   public final void render(Graphics g) {
      ++this.frameCount;
      if(currentLevel != null) {
         int backCount = currentLevel.backLayer.count();
         boolean advance;
         if(GameCanvas.lastFrameTime - this.nextStepTime > 0L) {
            advance = true;
         } else {
            advance = false;
         }

         for(int i = 1; i < backCount; ++i) {
            Drawable item = currentLevel.backLayer.get(i);
            if(item instanceof AnimatedSprite && advance) {
               ((AnimatedSprite)item).advanceFrame();
            }
         }

         if(QualityConfig.shadows) {
            int frontCount = currentLevel.frontLayer.count();

            for(int i = 1; i < frontCount; ++i) {
               Drawable item = currentLevel.frontLayer.get(i);
               if(item instanceof AnimatedSprite && advance) {
                  ((AnimatedSprite)item).advanceFrame();
               }
            }
         }

         if(advance) {
            this.nextStepTime = GameCanvas.lastFrameTime + 150L;
         }

         map.render(!Player.getInstance().hasFlag(131072));
         if(currentLevel.width < GameScreen.screenWidth) {
            // When the level is narrower than the screen, black bars cover both sides. With width
            // 240 and level width 200 the margin is 20 and each bar 36 wide.
            int margin = GameScreen.screenWidth - currentLevel.width >> 1;
            g.setColorRgb(0);
            g.fillRect(0, 0, margin + 16, GameScreen.screenHeight);
            g.fillRect(GameScreen.screenWidth - margin + 16, 0, margin + 16, GameScreen.screenHeight);
         }

         // The top and bottom bars follow the same margin arithmetic as the side bars.
         if(currentLevel.height < GameScreen.screenHeight) {
            int margin = GameScreen.screenHeight - currentLevel.height >> 1;
            g.setColorRgb(0);
            g.fillRect(0, 0, GameScreen.screenWidth, margin + 16);
            g.fillRect(0, GameScreen.screenHeight - margin + 16, GameScreen.screenWidth, margin + 16);
         }

         if(mode == 0 && !EntityManager.entities.isEmpty()) {
            if(Player.getInstance().hasFlag(131072)) {
               currentLevel.refreshFor(Player.getInstance(), g);
            } else {
               currentLevel.updateVisibility(EntityManager.entities, g);
            }
         }

         // Foregrounds and overlays are painted in separate passes, so every overlay is drawn
         // after all entities' foregrounds.
         if(mode == 0) {
            if(!Player.getInstance().hasFlag(131072)) {
               for(int i = 0; i < EntityManager.count(); ++i) {
                  GameObject entity = EntityManager.getEntity(i);
                  if(entity != null && entity.isVisible()) {
                     entity.paintForeground(g);
                  }
               }
            } else {
               Player.getInstance().paintForeground(g);
            }
         }

         if(mode == 0) {
            if(!Player.getInstance().hasFlag(131072)) {
               int count = EntityManager.count();

               for(int i = 0; i < count; ++i) {
                  GameObject entity = EntityManager.getEntity(i);
                  if(entity.isVisible()) {
                     entity.paintOverlay(g);
                  }
               }
            } else {
               Player.getInstance().paintOverlay(g);
            }
         }

         if(mode == 0) {
            if(npcPositions != null) {
               int count = npcPositions.length;

               for(int i = 0; i < count; ++i) {
                  // Each name is centred 5 pixels right of its tile and 36 pixels above it.
                  Widget.drawAlignedText(g, npcNames[i], Drawable.toScreenX(npcPositions[i][0] << 4) + 5, Drawable.toScreenY(npcPositions[i][1] << 4) - 36, 2, -16736549, -16777216, 17);
               }
            }
         } else if(mode == 1) {
            if(pointCoords != null) {
               ImageLibrary images = ImageLibrary.getInstance();

               for(int i = 0; i < pointCoords.length >> 1; ++i) {
                  // Label colours differ for unusable points (id -1) and for ids divisible by
                  // 10000.
                  Widget.drawAlignedText(g, pointNames[i], Drawable.toScreenX(pointCoords[i << 1] << 4), Drawable.toScreenY(pointCoords[(i << 1) + 1] << 4), 2, pointIds[i] != -1?pointIds[i] % 10000 == 0?-18381:-4473149:-5066405, pointIds[i] != -1?-16777216:-14013929, 17);
                  if(pointIds[i] == mapId) {
                     // Math.abs(frameTick % 6 - 3) cycles 3, 2, 1, 0, 1, 2, which bobs the marker
                     // on the current map's point. The selected point gets a different image with
                     // the same bob.
                     g.drawImage(images.getImage(ImageLibrary.QITA_PIC, 1, 0), Drawable.toScreenX(pointCoords[i << 1] << 4), Drawable.toScreenY(pointCoords[(i << 1) + 1] << 4) + Math.abs(GameScreen.frameTick % 6 - 3), 3);
                  }
               }

               g.drawImage(images.getImage(ImageLibrary.QITA_PIC, 0, 0), Drawable.toScreenX(pointCoords[selectedPoint << 1] << 4), Drawable.toScreenY(pointCoords[(selectedPoint << 1) + 1] << 4) + Math.abs(GameScreen.frameTick % 6 - 3), 3);
            }

            // Keys are read only when no screen is open and the screen is ready. Only the first
            // held direction key acts, and the key state is cleared after reading.
            if(GameScreen.instance.getCurrentScreen() == null && GameScreen.instance.isReady()) {
               if(GameScreen.instance.isKeyHeld((byte)10)) {
                  chooseNextPoint(0);
               } else if(GameScreen.instance.isKeyHeld((byte)11)) {
                  chooseNextPoint(1);
               } else if(GameScreen.instance.isKeyHeld((byte)12)) {
                  chooseNextPoint(2);
               } else if(GameScreen.instance.isKeyHeld((byte)13)) {
                  chooseNextPoint(3);
               }

               if(GameScreen.instance.isKeyHeld((byte)14) || GameScreen.instance.isKeyHeld((byte)17)) {
                  GameScreen.instance.selectTarget(pointIds[selectedPoint]);
                  GameScreen.instance.setInputEnabled(false);
               }

               if(GameScreen.instance.isKeyHeld((byte)18)) {
                  unloadLevel();
                  loadLevel(pendingLevel, (byte)0);
                  GameScreen.setScene((byte)4);
               }

               GameScreen.instance.clearKeys();
            }

            // Slides the camera from the previous point to the selected one over four frames.
            if(previousPoint != selectedPoint) {
               ++this.stepCounter;
               int cameraX;
               int cameraY;
               if(this.stepCounter < 4) {
                  // With previous x 10 and selected x 18, steps 1 to 3 give 10 + 8 * s / 4 = 12,
                  // 14 and 16. Step 4 lands on 18 and settles. Each result is shifted left 4 into
                  // pixels.
                  cameraX = pointCoords[previousPoint << 1] + (pointCoords[selectedPoint << 1] - pointCoords[previousPoint << 1]) * this.stepCounter / 4 << 4;
                  cameraY = pointCoords[(previousPoint << 1) + 1] + (pointCoords[(selectedPoint << 1) + 1] - pointCoords[(previousPoint << 1) + 1]) * this.stepCounter / 4 << 4;
               } else if(this.stepCounter == 4) {
                  previousPoint = selectedPoint;
                  this.stepCounter = 0;
                  cameraX = pointCoords[previousPoint << 1] << 4;
                  cameraY = pointCoords[(previousPoint << 1) + 1] << 4;
               } else {
                  cameraY = 0;
                  cameraX = 0;
               }

               map.reset();
               centerCamera(cameraX - (GameScreen.screenWidth >> 1), cameraY - (GameScreen.screenHeight >> 1));
            }
         }
      }

   }
}
