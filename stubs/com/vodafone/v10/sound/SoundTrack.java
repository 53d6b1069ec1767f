/*
 * Stand-in for the handset's sound API, which no package registry serves: a track's state is 0 with
 * no sound set, 1 ready and 2 playing, and a track tied to another plays and stops with it. Nothing
 * is heard.
 */
package com.vodafone.v10.sound;

public class SoundTrack {

    private Sound sound;
    private int state;
    private SoundTrack subject;

    public int getState() {
        return state;
    }

    public void setVolume(int volume) {
        // nothing is heard, so the volume changes nothing
    }

    public void setSound(Sound sound) {
        this.sound = sound;
        state = 1;
    }

    public void removeSound() {
        sound = null;
        state = 0;
    }

    public void play(int loops) {
        if (sound != null) {
            state = 2;
        }
        if (subject != null) {
            subject.play(loops);
        }
    }

    public void stop() {
        if (state == 2) {
            state = 1;
        }
        if (subject != null) {
            subject.stop();
        }
    }

    public void setSubjectTo(SoundTrack master) {
        master.subject = this;
    }
}
