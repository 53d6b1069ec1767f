/*
 * Holds the current level in static fields: the tile grid and its source tables, lists of enemies,
 * items, objects and effects, weather particles, and the background. loadTileData fills tileRow,
 * tileColumn and tileFlags. makeBackground and paintTile need those tables, so it must run before
 * them. loadMapData fills Actor.frames. loadLevel reads one stage file, builds the actors and
 * sizes the grid that tileIndex and EnemyBehavior's probes use. paintMap then draws the background
 * and the tiles the camera can see.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Implements a scrolling tiled map.</p>
 */
public class LevelMap {

    /**
     * Row-major grid with one byte per tile. 0 means empty; a value n > 0 selects entry n-1 of
     * tileRow, tileColumn and tileFlags.
     */
    public static byte[] tileMap;

    /** Map width */
    public static short mapWidth;

    /** Map height */
    public static short mapHeight;

    /** Tile width */
    public static short tileWidth;

    /** Tile height */
    public static short tileHeight;

    /** Tile count */
    public static short tileCount;

    /** Map columns */
    public static short columns;

    /** Source rows */
    public static byte[] tileRow;

    /** Tile flags */
    public static byte[] tileFlags;

    /** Source columns */
    public static byte[] tileColumn;

    /** Set to 4 for tiles drawn from the second tile image, else 5 */
    public static byte frameIndex = 5;

    /** Enemies */
    public static Vector enemies;

    /** Items */
    public static Vector items;

    /** Objects */
    public static Vector objects;

    /** Effects */
    public static Vector effects;

    /** Weather particles */
    public static Actor[] particles = new Actor[5];

    /**
     * True for stages divisible by 4 and for stages 14 and 15. It selects the generated background
     * and the particle kinds.
     */
    public static boolean useSnow;

    /**
     * Health of the last enemy of type 8 to 10 read by loadLevel.
     */
    public static short bossHealth;

    private static Image background;

    /**
     * Converts pixel coordinates to a tile index.
     */
    public static short tileIndex(int x, int y) {
        // Uses integer division in row-major order. With 40-pixel tiles and 30 columns, (85, 130)
        // gives 2 + 3*30 = 92.
        return (short) (x / LevelMap.tileWidth + y / LevelMap.tileHeight * LevelMap.columns);
    }

    /**
     * Converts tile position to x coordinate.
     */
    public static int tileToX(short tile) {
        // Left pixel of a tile's column; tile 92 with 30 columns and 40-pixel tiles gives 2*40 =
        // 80.
        return tile % LevelMap.columns * LevelMap.tileWidth;
    }

    /**
     * Converts tile position to y coordinate.
     */
    public static int tileToY(short tile) {
        // Top pixel of a tile's row; tile 92 gives 92/30 = 3, times 40 = 120.
        return tile / LevelMap.columns * LevelMap.tileHeight;
    }

    /**
     * Reads /t0d.dat and fills the tile offset and flag tables.
     *
     * @throws Exception thrown if the file can't be read
     */
    public static void loadTileData() throws Exception {
        Class c = new Object().getClass();
        InputStream is = c.getResourceAsStream( "/t0d.dat" );
        DataInputStream dis = new DataInputStream(is);
        // The entry count is a signed byte, so the table holds at most 127 entries.
        byte size = dis.readByte();
        LevelMap.tileRow = new byte[size];
        LevelMap.tileColumn = new byte[size];
        LevelMap.tileFlags = new byte[size];
        dis.readByte();
        for (short index = 0; index < size; index++) {
            // Each entry is three bytes: source row, source column and flags.
            LevelMap.tileRow[index] = dis.readByte();
            LevelMap.tileColumn[index] = dis.readByte();
            LevelMap.tileFlags[index] = dis.readByte();
        }
        dis.close();
        dis = null;
        System.gc();
    }

    /**
     * Reads /s0d.dat into Actor.frames. The table is sized from counts in the file.
     */
    public static void loadMapData() throws Exception {
        Class class1 = new Object().getClass();
        InputStream is = class1.getResourceAsStream("/s0d.dat");
        DataInputStream dis = new DataInputStream(is);
        // Builds Actor.frames as [group][sequence][frame]; a byte is skipped before each group and
        // before each sequence.
        byte sections = dis.readByte();
        Actor.frames = new byte[sections][][];
        for (short i = 0; i < sections; i++) {
            dis.readByte();
            byte rows = dis.readByte();
            Actor.frames[i] = new byte[rows][];
            for (short j = 0; j < rows; j++) {
                dis.readByte();
                byte length = dis.readByte();
                Actor.frames[i][j] = new byte[length];
                for (short k = 0; k < length; k++) {
                    byte value = dis.readByte();
                    // Bytes below 0 are not stored and leave the cell at its default of 0.
                    if (value > -1) {
                        Actor.frames[i][j][k] = value;
                    }
                }
            }
        }
        dis.close();
        dis = null;
        System.gc();
    }

    /**
     * Resets the shared lists and loads /ld<stage>.dat. On any read failure it sets
     * GameScreen.level to 1 and returns false, but the particles are still placed.
     */
    public static boolean loadLevel(GameScreen game, byte stage) {
        // Images from the previous stage are released first, then the background for this stage is
        // chosen.
        GameAssets.releaseImages();
        if ((stage % 4 != 0) && (stage != 14) && (stage != 15)) {
            useSnow = false;
            background = GameAssets.backgroundImage;
        } else {
            useSnow = true;
            // genera el fondo
            background = makeBackground();
        }

        boolean result = false;

        Class c = new Object().getClass();
        // For example, stage 3 reads "/ld3.dat".
        String filename = "/ld" + String.valueOf(stage) + ".dat";
        // The lists are created once and emptied on later loads, so other code holding them sees
        // the new contents.
        if (LevelMap.objects == null) {
            LevelMap.objects = new Vector(2);
        } else {
            LevelMap.objects.removeAllElements();
        }
        if (LevelMap.enemies == null) {
            LevelMap.enemies = new Vector(6);
        } else {
            LevelMap.enemies.removeAllElements();
        }
        if (LevelMap.items == null) {
            LevelMap.items = new Vector(6);
        } else {
            LevelMap.items.removeAllElements();
        }
        if (LevelMap.effects == null) {
            LevelMap.effects = new Vector();
        } else {
            LevelMap.effects.removeAllElements();
        }
        try {
            InputStream is = c.getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            tileCount = dis.readShort();
            // Sizes and positions are stored halved in the file and doubled on load.
            mapWidth = (short) (dis.readShort() * 2);
            mapHeight = (short) (dis.readShort() * 2);
            // The doubled tile size is cast to byte, so only raw values up to 63 give the intended
            // size; raw 20 gives 40.
            tileWidth = (short) (byte) (dis.readByte() * 2);
            tileHeight = (short) (byte) (dis.readByte() * 2);
            LevelMap.columns = (short) (mapWidth / tileWidth);
            LevelMap.tileMap = new byte[tileCount];
            dis.readFully(LevelMap.tileMap, 0, tileCount);
            // Each record starts with type, x, y, width and height. Extra fields follow only for
            // enemy and object types. Any other type reads the header only.
            short count = dis.readShort();
            byte type;
            for (short index = 0; index < count; index++) {
                type = dis.readByte();
                short posX = (short) (dis.readShort() * 2);
                short posY = (short) (dis.readShort() * 2);
                byte width = dis.readByte();
                byte height = dis.readByte();
                width *= 2;
                height *= 2;

                // Type 1 is not an actor; it places the player.
                if (type == 1) {
                    GameScreen.player.respawn(posX, posY);
                } else if (type >= 2 && type <= 10) {
                    byte behavior = dis.readByte();
                    byte value = dis.readByte();
                    short damage = dis.readShort();
                    short health = dis.readShort();
                    short points = dis.readShort();
                    byte imageIndex = (byte) (type - 1);
                    // Types 2 to 7 use image slot type-1, loaded once as "/e0<slot>.png". Types 8
                    // to 10 share slot 7 and reload it every time from "/b0<type-7>.png"; type 9
                    // gives /b02.png.
                    if (type < 8) {
                        if (GameAssets.images[imageIndex] == null) {
                            GameAssets.images[imageIndex] =
                                    Image.createImage("/e0" + imageIndex + ".png");
                        }
                    } else {
                        imageIndex = 7;
                        int level = (type - imageIndex);
                        GameAssets.images[imageIndex] =
                                Image.createImage("/b0" + level + ".png");
                        // datos requeridos para mostrar el sprite
                        bossHealth = health;
                    }
                    Actor actor = new Actor(type, imageIndex, posX, posY,
                            width, height, behavior, value, 
                            health, points, damage );
                    Actor.setSequence(actor, (byte)0, true);
                    // Actors whose group is 4 start facing left.
                    if (actor.group == 4) {
                        actor.facing = -1;
                    } 
                    LevelMap.enemies.addElement(actor);
                } else if ((type >= 12 && type <= 16) || (type == 24)) {
                    Actor actor = new Actor(type, (byte)9, posX, posY,
                            width, height, (byte) 0,
                            (byte) 0, (short) 0, (short) 0, (short) 0);
                    Actor.setSequence(actor, (byte)0, true);
                    LevelMap.items.addElement(actor);
                } else if ((type >= 21 && type <= 23) || (type == 17)) {
                    byte value = dis.readByte();
                    int imageIndex = 14;
                    if (type == 17) {
                        imageIndex = 10;
                    }
                    Actor actor = new Actor(type, (byte)imageIndex, posX, posY,
                            width, height, (byte) 0, value,
                            (short) 0, (short) 0, (short) 0);
                    Actor.setSequence(actor, (byte)0, true);
                    LevelMap.objects.addElement(actor);
                }
            }
            dis = null;
            is.close();
            System.gc();
            result = true;
        } catch (Exception e) {
            GameScreen.level = 1;
        }

        // Particles alternate between two kinds, starting with kindB. Snow stages use kind 27 for
        // both, 40 pixels wide.
        int kindA = 25;
        int kindB = 26;
        int particleWidth = 20;
        int particleHeight = 20;
        boolean alternate = false;
        if (LevelMap.useSnow) {
            kindA = 27;
            kindB = 27;
            particleWidth = 40;
        }
        // On the first call, five actors are created with behavior 10, the random walk in
        // EnemyBehavior. Later calls only reposition and retype the existing ones.
        if (LevelMap.particles[0] == null) {
            for (short index = 0; index < LevelMap.particles.length; index++) {
                int kind;
                if (alternate) {
                    kind = kindA;
                } else {
                    kind = kindB;
                }
                alternate = !alternate;
                int px = Math.abs(EnemyBehavior.random.nextInt())
                        % LevelMap.mapWidth;
                int py = Math.abs(EnemyBehavior.random.nextInt())
                        % LevelMap.mapHeight;
                LevelMap.particles[index] =
                        new Actor((byte) kind, (byte)14, px, py,
                        (byte) particleWidth, (byte) particleHeight, (byte) 10, (byte) 0,
                        (short) 0, (short) 0, (short) 0);
                Actor.setSequence(LevelMap.particles[index], (byte)0, true);
                LevelMap.particles[index].image = GameAssets.auxImage;
                // Frames per row of the shared particle image; an image 200 pixels wide with
                // 40-pixel particles gives 5.
                LevelMap.particles[index].stepsPerRow =
                        (byte) (LevelMap.particles[index].image.getWidth()
                        / particleWidth);
                LevelMap.particles[index].active = true;
            }
        } else {
            for (short index = 0; index < LevelMap.particles.length; index++) {
                int kind;
                if (alternate) {
                    kind = kindA;
                } else {
                    kind = kindB;
                }
                alternate = !alternate;
                LevelMap.particles[index].posX =
                        Math.abs(EnemyBehavior.random.nextInt())
                        % LevelMap.mapWidth;
                LevelMap.particles[index].posY =
                        Math.abs(EnemyBehavior.random.nextInt())
                        % LevelMap.mapHeight;
                LevelMap.particles[index].group = (byte) kind;
                LevelMap.particles[index].height = (byte) particleHeight;
                LevelMap.particles[index].width = (byte) particleWidth;
                LevelMap.particles[index].stepsPerRow =
                        (byte) (LevelMap.particles[index].image.getWidth()
                        / particleWidth);
            }
        }
        return result;
    }

    /**
     * Generates the background image.
     */
    public static Image makeBackground() {
        // Fills a 240x260 image with 40-pixel cells, each a random choice of tile table entry 50
        // or 51 drawn from tiles[1]. Rows are drawn by their bottom edge at offsetY = 0, 40, ...
        // 280, so the first row's clip lies above the image. loadTileData must have run first.
        Image img = Image.createImage(240, 260);
        Graphics g = img.getGraphics();
        int offsetY = 0;
        int tile = 0;
        int offsetX = 0;
        int srcCol = 0;
        for (offsetY = 0, offsetX = 0;
                offsetY < img.getHeight() + 40; offsetY += 40) {
            for (; offsetX < img.getWidth(); offsetX += 40) {
                g.setClip(offsetX, offsetY - 40, 40, 40);
                tile = 50 + Math.abs(EnemyBehavior.random.nextInt() % 2);
                srcCol = LevelMap.tileColumn[tile];
                int srcRow = LevelMap.tileRow[tile];
                // Anchor 36 is BOTTOM|LEFT. The tileset is shifted so that the chosen cell lands
                // inside the clip.
                g.drawImage(GameAssets.tiles[1], offsetX - srcCol * 40, offsetY - srcRow * 40, 36);
            }
            offsetX = 0;
        }
        return img;
    }

    /**
     * Draws the background at the top-left (anchor 20 is TOP|LEFT). It then walks the grid from
     * the tile under the camera's top-left corner until cameraRight and cameraBottom, converting
     * each tile to screen coordinates by subtracting the camera position.
     */
    public static void paintMap(Graphics g) {
        g.drawImage(LevelMap.background, 0, 0, 20);

        short first = LevelMap.tileIndex(GameScreen.cameraX, GameScreen.cameraY);
        int startX;
        int drawX = startX = LevelMap.tileToX(first);
        for (int drawY = LevelMap.tileToY(first); drawY < GameScreen.cameraBottom; drawY += LevelMap.tileHeight) {
            while (drawX < GameScreen.cameraRight) {
                // Subtracting 1 turns the stored value into a table index, so empty cells (-1) and
                // negative bytes are skipped.
                short tile = (short) (LevelMap.tileMap[LevelMap.tileIndex(drawX, drawY)] - 1);
                if (tile >= 0) {
                    // tileHeight is added because paintTile anchors at the tile's bottom edge.
                    LevelMap.paintTile(g, drawX - GameScreen.cameraX, drawY - GameScreen.cameraY + LevelMap.tileHeight, tile);
                }
                drawX += LevelMap.tileWidth;
            }
            drawX = startX;
        }
        // paintTile leaves the clip on the last tile, so it is reset to the full screen for
        // whatever draws next.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Clips to one cell and offsets the tileset so that source cell (col, row) falls inside it.
     * With srcCol 3, 40-pixel tiles and x 80, the image is drawn at -40, putting its pixels 120 to
     * 160 at 80 to 120. Tiles with flag 3 come from tiles[1] and set frameIndex to 4.
     */
    private static void paintTile(Graphics g, int x, int y, short tile) {
        short width = LevelMap.tileWidth;
        short height = LevelMap.tileHeight;
        g.setClip(x, y - height, width, height);
        byte srcCol = LevelMap.tileColumn[tile];
        byte srcRow = LevelMap.tileRow[tile];
        frameIndex = 5;
        Image image;
        if (LevelMap.tileFlags[tile] == 3) {
            image = GameAssets.tiles[1];
            frameIndex = 4;
        } else {
            image = GameAssets.tiles[0];
        }
        g.drawImage(image, x - srcCol * LevelMap.tileWidth, y - srcRow * LevelMap.tileHeight, 36);
    }
}
