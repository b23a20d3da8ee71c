/*
 * Runs on its own thread, started by LevelManager.loadMapAsync. It first releases and detaches any
 * earlier pending level. It then decodes the bytes into a level that becomes both pendingLevel and
 * currentLevel. After a 100 ms pause it puts the player at its entry position and centres the
 * camera. Setting SpriteLoader.progress to 128 marks completion.
 */
package game.world;

import app.game.GameScreen;
import app.net2.Player;
import app.render.SpriteLoader;

import java.io.IOException;

// Decodes a map in the background and makes it the current level.
final class MapLoader implements Runnable {
   private byte[] data;

   MapLoader(byte[] data) {
      this.data = data;
   }

   @Override
   public final void run() {
      try {
         if(LevelManager.pendingLevel != null) {
            LevelManager.pendingLevel.backLayer.release();
            LevelManager.pendingLevel.frontLayer.release();
            LevelManager.map.removeLayer(LevelManager.pendingLevel.backLayer);
            LevelManager.map.removeLayer(LevelManager.pendingLevel.frontLayer);
            LevelManager.pendingLevel.clear();
            LevelManager.pendingLevel = null;
            LevelManager.map.flush();
            System.gc();
         }

         // If decoding throws IOException, the exception is printed, and the player is still
         // placed and progress still set.
         LevelManager.pendingLevel = SpriteLoader.loadMap(LevelManager.decoder.decode(this.data), LevelManager.map);
         LevelManager.currentLevel = LevelManager.pendingLevel;
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      Player player = Player.getInstance();
      if(player.view != null) {
         LevelManager.map.reset();
         player.view.setPosition(player.entryX, player.entryY, 30, player.view.height);
         LevelManager.centerCamera(player.view.getX() - (GameScreen.screenWidth >> 1), player.view.getY() - (GameScreen.screenHeight >> 1));
      }

      SpriteLoader.progress = 128;
   }
}
