/*
 * Loads and holds the game's shared resources in static fields: images, sound tracks with their
 * sound clips, localized texts, a persistent high-score table and one saved game. Callers load
 * images and sounds first. They then play effects and music by index into sounds, and use the
 * score methods after openScores has sized the tables. Scores and saved games are kept in record
 * stores, each as a single record with id 1 built with DataOutputStream and read back in the same
 * field order. Almost every sound and score failure is caught and ignored, so these calls fail
 * silently.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameAssets {

    /**
     * Indexed by the byte ids passed to playSound and playMusic. Ids 15, 16 and 18 are the music
     * clips; the rest are effects.
     */
    public static Sound[] sounds;
    /**
     * Track 2 of the player, used only for one-shot effects at full volume.
     */
    private static SoundTrack sft;
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * Id of the clip last requested through playMusic. While it matches a new request, the current
     * clip stays attached to track 0.
     */
    public static byte musicID = -1;
    /**
     * Id of the clip attached to the effect track. playSound uses it to skip removeSound and
     * setSound when the same effect repeats.
     */
    public static byte sfxID = -1;
    public static Image[] tiles;
    public static Image[] images;
    public static Image lifeImage;
    public static Image menuImage;
    public static Image auxImage;
    public static Image backgroundImage;
    public static Image vignetteImage;
    public static short[] highScores;
    public static String[] nicknames;
    public static final char[] alphabet = new char[]{'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static SoundPlayer soundPlayer;
    private static SoundTrack[] tracks;
    private static RecordStore db;
    /**
     * Number of score entries set by openScores. Every score loop and the stored record length
     * depend on it.
     */
    private static byte scoreCount;
    private static String recordStoreName;
    private static String[] texts;
    /**
     * No method here reads or writes this field.
     */
    private static byte lastIndex = -1;

    public static void loadMenuImages() throws IOException {
        // The images array is created only here. loadMenuImages must therefore run before
        // loadGameImages, which fills slots 9 to 14.
        GameAssets.images = new Image[15];
        GameAssets.images[0] = Image.createImage("/z.png");
        GameAssets.images[8] = Image.createImage("/f.png");
    }

    public static void loadGameImages() throws IOException {
         GameAssets.images[9] =  Image.createImage("/s.png");
        GameAssets.images[10] = Image.createImage("/a01.png");
        GameAssets.images[11] = Image.createImage("/den.png");
        GameAssets.images[12] = Image.createImage("/dbo.png");
        GameAssets.images[13] = Image.createImage("/fe.png");
        GameAssets.images[14] = Image.createImage("/e.png");
        GameAssets.tiles = new Image[2];
        GameAssets.tiles[0] = Image.createImage("/t0.png");
        GameAssets.tiles[1] = Image.createImage("/t0a.png");
        GameAssets.lifeImage = Image.createImage("/life.png");

        GameAssets.auxImage = Image.createImage("/a02.png");
        GameAssets.backgroundImage = Image.createImage("/bg0.png");
        GameAssets.vignetteImage = Image.createImage("/vin2.png");
    }

    public static void loadSounds() throws Exception {
        GameAssets.soundPlayer = SoundPlayer.getPlayer();
        // Tracks 0 and 1 carry music at volume 80, and track 2 carries effects.
        GameAssets.tracks = new SoundTrack[2];
        GameAssets.tracks[0] = GameAssets.soundPlayer.getTrack(0);
        GameAssets.tracks[0].setVolume(80);
        GameAssets.tracks[1] = GameAssets.soundPlayer.getTrack(1);
        GameAssets.tracks[1].setVolume(80);
        GameAssets.sft = GameAssets.soundPlayer.getTrack(2);
        GameAssets.sft.setVolume(100);
        GameAssets.sounds = new Sound[19];
        GameAssets.sounds[0] = new Sound("/artifact.spf");
        GameAssets.sounds[1] = new Sound("/bonus_apple.spf");
        GameAssets.sounds[2] = new Sound("/bonus_blueyen.spf");
        GameAssets.sounds[3] = new Sound("/bonus_chilli.spf");
        GameAssets.sounds[4] = new Sound("/bonus_leaf.spf");
        GameAssets.sounds[5] = new Sound("/bonus_score.spf");
        // Slot 6 loads the same file as slot 1, so both ids play the same clip.
        GameAssets.sounds[6] = new Sound("/bonus_apple.spf");
        GameAssets.sounds[7] = new Sound("/die_boss.spf");
        GameAssets.sounds[8] = new Sound("/die_enemy.spf");
        GameAssets.sounds[9] = new Sound("/die_player.spf");
        GameAssets.sounds[10] = new Sound("/hit_enemy.spf");
        GameAssets.sounds[11] = new Sound("/hit_eon.spf");
        GameAssets.sounds[12] = new Sound("/owl.spf");
        GameAssets.sounds[13] = new Sound("/shoot.spf");
        GameAssets.sounds[14] = new Sound("/start_level.spf");
        GameAssets.sounds[15] = new Sound("/theme_1.spf");
        GameAssets.sounds[16] = new Sound("/theme_1a.spf");
        GameAssets.sounds[17] = new Sound("/theme_1d.spf");
        GameAssets.sounds[18] = new Sound("/tm_boss_2.spf");
        // Pre-attaches the theme (15) to track 0 and clip 17 to track 1, so the first
        // playMusic(15) only needs to play.
        GameAssets.tracks[0].setSound(GameAssets.sounds[15]);
        GameAssets.tracks[1].setSound(GameAssets.sounds[17]);
    }

    public static void playSound(final byte id) {
        if (GameAssets.sfxEnabled) {
            try {
                // In state 2 the track is stopped before reuse, the same state stopAll checks
                // before calling stop(). The clip is then swapped only if the id differs.
                if (GameAssets.sft.getState() == 2) {
                    GameAssets.sft.stop();
                    if (GameAssets.sfxID != id) {
                        GameAssets.sft.removeSound();
                        GameAssets.sft.setSound(GameAssets.sounds[id]);
                        GameAssets.sfxID = id;
                    }
                } else if (GameAssets.sft.getState() == 1) {
                    if (GameAssets.sfxID != id) {
                        GameAssets.sft.removeSound();
                        GameAssets.sft.setSound(GameAssets.sounds[id]);
                        GameAssets.sfxID = id;
                    }
                } else if (GameAssets.sft.getState() == 0) {
                    GameAssets.sft.setSound(GameAssets.sounds[id]);
                }
                // Any exception, including an id outside 0 to 18, is swallowed, so a failed effect
                // is simply not heard.
                GameAssets.sft.play(1);
            } catch (Exception e) {
            }
        }
    }

    public static void playMusic(final byte id) {
        if (GameAssets.musicEnabled) {
            try {
                // Ids 15 and 16 share track 0 and also link track 1 to it via setSubjectTo. Id 18
                // replaces track 0's clip without that link.
                if (id == 15 || id == 16) {
                    if (GameAssets.tracks[0].getState() == 2) {
                        GameAssets.tracks[0].stop();
                    }
                    if (id != GameAssets.musicID) {
                        GameAssets.tracks[0].removeSound();
                        GameAssets.tracks[0].setSound(GameAssets.sounds[id]);
                        GameAssets.tracks[1].setSubjectTo(GameAssets.tracks[0]);
                    }
                    // play(0) is used for music, while effects use play(1).
                    GameAssets.tracks[0].play(0);
                } else if (id == 18) {
                    if (GameAssets.tracks[0].getState() == 2) {
                        GameAssets.tracks[0].stop();
                    }
                    if (id != GameAssets.musicID) {
                        GameAssets.tracks[0].removeSound();
                        GameAssets.tracks[0].setSound(GameAssets.sounds[18]);
                    }
                    GameAssets.tracks[0].play(0);
                }
                // Any other id changes no track but is still recorded here, so a later 15, 16 or
                // 18 request always counts as a change.
                GameAssets.musicID = id;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only tracks in state 2 are stopped. Exceptions are not caught here, and tracks must already
     * exist, so loadSounds must have run.
     */
    public static void stopAll() {
        if (GameAssets.tracks[0].getState() == 2) {
            GameAssets.tracks[0].stop();
        }
        if (GameAssets.tracks[1].getState() == 2) {
            GameAssets.tracks[1].stop();
        }
        if (GameAssets.sft.getState() == 2) {
            GameAssets.sft.stop();
        }
    }

    public static void loadTexts() throws Exception {
        // The resource holds an int count followed by that many UTF strings, and getText ids are
        // positions in that order.
        InputStream is = new Object().getClass().getResourceAsStream("/en.dat");
        if (is == null) {
            is = new Object().getClass().getResourceAsStream("/en.dat");
            if (is == null) {
                throw new Exception();
            }
        }
        final DataInputStream dis = new DataInputStream(is);
        if (dis == null) {
            throw new Exception();
        }
        final int count = dis.readInt();
        GameAssets.texts = new String[count];
        for (short i = 0; i < count; ++i) {
            GameAssets.texts[i] = dis.readUTF();
        }
        dis.close();
    }

    public static String getText(final short id) {
        return GameAssets.texts[id];
    }

    /**
     * Must run before any other score method, since it sizes highScores and nicknames from count
     * and records the store name that loadScores and saveScores reopen.
     */
    public static void openScores(final String dbName, final byte count) {
        GameAssets.recordStoreName = dbName;
        GameAssets.scoreCount = count;
        GameAssets.highScores = new short[GameAssets.scoreCount];
        GameAssets.nicknames = new String[GameAssets.scoreCount];
        loadScores();
    }

    private static void loadScores() {
        try {
            GameAssets.db = RecordStore.openRecordStore(GameAssets.recordStoreName, true);
            byte[] data = null;
            // An empty store gets one record holding scoreCount entries. Being the first record,
            // it is the id 1 read just below.
            if (GameAssets.db.getNumRecords() == 0) {
                // First run: seed the table with default entries
                final String[] nick = {"ACE", "NOVA", "ZED", "KITE"};
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(bos);
                for (int i = 0; i < GameAssets.scoreCount; ++i) {
                    // Seeds fall by 113 per rank, so with scoreCount 4 they are 500, 387, 274 and
                    // 161.
                    dos.writeShort(500 - 113 * i);
                    dos.writeUTF(nick[i]);
                }
                data = bos.toByteArray();
                GameAssets.db.addRecord(data, 0, data.length);
            }
            data = GameAssets.db.getRecord(1);
            final ByteArrayInputStream bis = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bis);
            // Each entry is read in the order it was written, a short then a UTF name. If anything
            // fails, the arrays keep their defaults of 0 and null.
            for (byte i = 0; i < GameAssets.scoreCount; ++i) {
                GameAssets.highScores[i] = dis.readShort();
                GameAssets.nicknames[i] = dis.readUTF();
            }
            dis.close();
            bis.close();
            GameAssets.db.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveScores() {
        try {
            GameAssets.db = RecordStore.openRecordStore(GameAssets.recordStoreName, true);
            byte[] data = null;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            for (byte i = 0; i < GameAssets.scoreCount; ++i) {
                dos.writeShort(GameAssets.highScores[i]);
                dos.writeUTF(GameAssets.nicknames[i]);
            }
            data = bos.toByteArray();
            // Overwrites record 1 and relies on loadScores having already created it.
            GameAssets.db.setRecord(1, data, 0, data.length);
            GameAssets.db.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first rank whose stored score is not above the given one, so a tie ranks ahead
     * of the existing entry. With 500, 387, 274, 161, a score of 300 gives rank 2, and a score
     * below 161 gives -1.
     */
    public static int findScoreRank(final short score) {
        for (byte i = 0; i < GameAssets.scoreCount; ++i) {
            if (GameAssets.highScores[i] <= score) {
                return i;
            }
        }
        return -1;
    }

    public static void addScore(final short score, final String nick) {
        for (int i = 0; i < GameAssets.scoreCount; ++i) {
            if (score >= GameAssets.highScores[i]) {
                // Shifts lower entries down by one from the bottom up, which drops the last entry.
                // Inserting 300 into 500, 387, 274, 161 yields 500, 387, 300, 274.
                for (byte j = (byte) (GameAssets.scoreCount - 1); j > i; --j) {
                    GameAssets.highScores[j] = GameAssets.highScores[j - 1];
                    GameAssets.nicknames[j] = GameAssets.nicknames[j - 1];
                }
                GameAssets.highScores[i] = score;
                GameAssets.nicknames[i] = nick;
                // The table is saved only when the score actually entered it.
                saveScores();
                break;
            }
        }
    }

    public static String getScoresText() {
        String temp = "";
        for (byte i = 0; i < GameAssets.scoreCount; ++i) {
            // Produces one score per line with a trailing newline, aligned line by line with
            // getNamesText.
            temp = temp + GameAssets.highScores[i] + '\n';
        }
        return temp;
    }

    public static String getNamesText() {
        String temp = "";
        for (byte i = 0; i < GameAssets.scoreCount; ++i) {
            temp = temp + GameAssets.nicknames[i] + '\n';
        }
        return temp;
    }

    /**
     * Layout is byte level, short score, short totalScore, byte lives, byte weaponLevel, byte playerX;
     * loadGame reads the same order.
     */
    public static void saveGame(final GameState g, final byte playerX) throws Exception {
        final RecordStore db = RecordStore.openRecordStore("gamedata", true);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(GameScreen.level);
        dos.writeShort(g.score);
        dos.writeShort(GameState.totalScore);
        dos.writeByte(g.lives);
        dos.writeByte(g.weaponLevel);
        dos.writeByte(playerX);
        final byte[] data = bos.toByteArray();
        // The first save creates record 1, and later saves overwrite it.
        if (db.getNumRecords() == 0) {
            db.addRecord(data, 0, data.length);
        } else {
            db.setRecord(1, data, 0, data.length);
        }
        dos.close();
        bos.close();
        db.closeRecordStore();
    }

    public static byte loadGame(final GameState g) throws Exception {
        final RecordStore db = RecordStore.openRecordStore("gamedata", true);
        // Stays -1 when nothing was saved, letting the caller tell that no game was restored.
        byte playerX = -1;
        if (db.getNumRecords() > 0) {
            final byte[] data = db.getRecord(1);
            final ByteArrayInputStream bis = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bis);
            // Reads fields in the exact order saveGame writes them, assigning straight into
            // GameScreen and GameState.
            GameScreen.level = dis.readByte();
            g.score = dis.readShort();
            GameState.totalScore = dis.readShort();
            g.lives = dis.readByte();
            g.weaponLevel = dis.readByte();
            playerX = dis.readByte();
            dis.close();
            bis.close();
        }
        db.closeRecordStore();
        return playerX;
    }

    public static void releaseImages() {
        // Clears slots 1 to 7 only, leaving the menu images in 0 and 8 and the game images in 9 to
        // 14.
        for (byte i = 1; i <= 7; ++i) {
            GameAssets.images[i] = null;
        }
    }

}
