/*
 * Static front end for particle effects: loadData fills the effect definitions, particle frames
 * and images from resources, and the start methods hand a definition to the EffectManager
 * singleton, which runs the effect and returns an int handle. When asked to track, a start method
 * also keeps an EffectInstance in a shared list. From that list the effect can later be restarted
 * by handle, removed by token or by identity, or cleared along with every other effect. loadData
 * must run before any start call, since both start methods index effectDefs.
 */
package effect;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;
import app.net2.CharacterSprite;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class EffectRegistry
{
    private static EffectDef[] effectDefs;
    static SpriteFrames[] particleFrames;
    static Image[] images;
    /**
     * Holds only tracked instances; effects started without tracking run in the manager but are
     * never listed here.
     */
    private static Vector activeEffects = new Vector();

    public static EffectInstance startEffect(int x, int y, long token, int defIndex,
            CharacterSprite target, boolean track, int direction, int delay)
    {
        EffectInstance instance;
        // A negative index starts nothing and returns null; an index past the loaded definitions
        // throws an array index exception.
        if (defIndex < 0)
            instance = null;
        else
        {
            int handle = EffectManager.getInstance().create(x, y,
                    effectDefs[defIndex], null, target, direction, delay);
            // only tracked effects get an instance that can be refreshed or removed later
            if (track)
            {
                // Stores the creation point as origin with attached false, so refreshEffect
                // restarts it at this same fixed point.
                instance = new EffectInstance(handle, token, effectDefs[defIndex],
                        null, target, x, y, false, direction, delay);
                activeEffects.addElement(instance);
            } else
                instance = null;
        }
        return (instance);
    }

    public static EffectInstance startEffectAt(CharacterSprite source, CharacterSprite target, long token, int defIndex, boolean track, int direction, int delay)
    {
        EffectInstance instance;
        // A null source or a negative index starts nothing and returns null.
        if ((source == null) || (defIndex < 0))
            instance = null;
        else
        {
            int handle = EffectManager.getInstance().create(source.getX(),
                    source.getY(), effectDefs[defIndex], source, target, direction, delay);
            if (track)
            {
                // Marked attached with a zero origin, so a refresh restarts it wherever the source
                // sprite is at that later time, not where it is now.
                instance = new EffectInstance(handle, token, effectDefs[defIndex],
                        source, target, 0, 0, true, direction, delay);
                activeEffects.addElement(instance);
            } else
            {
                instance = null;
            }
        }
        return (instance);
    }

    public static void loadData()
    {
        try
        {
            InputStream in = GameData.openResource("/ef.dat");
            DataInputStream dataIn = new DataInputStream(in);
            // ef.dat begins with a signed short count followed by that many EffectDef records.
            short effectCount = dataIn.readShort();
            effectDefs = new EffectDef[effectCount];
            for (int i = 0; i < effectCount; i++)
            {
                effectDefs[i] = new EffectDef();
                effectDefs[i].read(dataIn);
            }
            dataIn.close();
            in = GameData.openResource("/pi.dat");
            dataIn = new DataInputStream(in);
            // The pi.dat count is one byte read as signed; adding 256 to a negative value makes it
            // unsigned, so a byte of -56 gives 200 entries.
            int emitterCount = dataIn.readByte();
            if (emitterCount < 0)
                emitterCount += 256;
            particleFrames = new SpriteFrames[emitterCount];
            for (int i = 0; i < emitterCount; i++)
            {
                particleFrames[i] = new SpriteFrames();
                particleFrames[i].readFrames(dataIn);
            }
            dataIn.close();
            in = GameData.openResource("/image/image.dat");
            dataIn = new DataInputStream(in);
            short imageCount = dataIn.readShort();
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                // Each image is an int length followed by that many encoded bytes.
                int length = dataIn.readInt();
                byte[] data = new byte[length];
                GameData.readFully(dataIn, data);
                images[i] = Image.decodeBytes(data, length);
            }
            dataIn.close();
        } catch (IOException e)
        {
            // A failed read is only printed; arrays not reached yet keep their previous contents,
            // which are null on a first load.
            e.printStackTrace();
        }
    }

    public static void refreshEffect(int handle)
    {
        // Every tracked instance whose handle matches is restarted, with no break, and keeps the
        // new handle the manager returns so later lookups by handle use it.
        for (int i = 0; i < activeEffects.size(); i++)
        {
            EffectInstance instance = (EffectInstance) activeEffects.elementAt(i);
            if (instance.handle == handle)
                if (instance.attached)
                {
                    // An attached effect restarts at its source sprite's current position.
                    instance.handle = EffectManager.getInstance().create(instance.source.getX(), instance.source.getY(), instance.def, instance.source, instance.target, instance.direction, instance.delay);
                } else
                    instance.handle = EffectManager.getInstance().create(instance.originX, instance.originY, instance.def, null, instance.target, instance.direction, instance.delay);
        }
    }

    public static void removeEffectById(long token)
    {
        // Only the first instance with this token is stopped and unlisted; duplicate tokens need
        // one call each.
        for (int i = 0; i < activeEffects.size(); i++)
        {
            EffectInstance instance = (EffectInstance) activeEffects.elementAt(i);
            if (instance.token == token)
            {
                EffectManager.getInstance().remove(instance.handle);
                activeEffects.removeElementAt(i);
                break;
            }
        }
    }

    public static void updateEffects(Graphics graphics)
    {
        EffectManager.getInstance().update(graphics);
    }

    public static void removeEffect(EffectInstance effect)
    {
        // Matches by identity rather than token, so it stops exactly the instance a start method
        // returned.
        for (int i = 0; i < activeEffects.size(); i++)
        {
            EffectInstance instance = (EffectInstance) activeEffects.elementAt(i);
            if (instance == effect)
            {
                EffectManager.getInstance().remove(instance.handle);
                activeEffects.removeElementAt(i);
                break;
            }
        }
    }

    public static void clearEffects()
    {
        // Clearing the manager also stops untracked effects, and the list is emptied to match.
        EffectManager.getInstance().clear();
        activeEffects.removeAllElements();
    }
}
