/*
 * Stand-in for the handset's sound API, which no package registry serves: the one player and its
 * tracks. Nothing is heard.
 */
package com.vodafone.v10.sound;

public class SoundPlayer {

    private static SoundPlayer player;
    private final SoundTrack[] tracks = new SoundTrack[3];

    public static SoundPlayer getPlayer() {
        if (player == null) {
            player = new SoundPlayer();
        }
        return player;
    }

    public SoundTrack getTrack(int track) {
        if (tracks[track] == null) {
            tracks[track] = new SoundTrack();
        }
        return tracks[track];
    }
}
