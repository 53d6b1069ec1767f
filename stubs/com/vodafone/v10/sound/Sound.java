/*
 * Stand-in for the handset's sound API, which no package registry serves: a sound is the bytes of
 * the named resource. Nothing is heard.
 */
package com.vodafone.v10.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Sound {

    byte[] data;

    public Sound(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        data = out.toByteArray();
    }
}
