/*
 * STAND-IN for the phone's media player (javax.microedition.media.Manager, JSR 135).
 * MicroEmulator's Manager lists no content types, so the reader would refuse every podcast
 * there. This plain stand-in lists the common audio types and hands out a Player that reads the
 * whole stream and reports STARTED when started and STOPPED when stopped; it plays no sound.
 * It is on the run and test class paths ahead of MicroEmulator, never in the MIDlet's jar.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Manager {
    private static final String[] TYPES = { "audio/mpeg", "audio/mp3", "audio/x-wav",
            "audio/amr", "audio/midi", "audio/mp4", "audio/aac" };

    private Manager() {
    }

    /** The audio types this player takes, whatever the protocol. */
    public static String[] getSupportedContentTypes(String protocol) {
        String[] types = new String[TYPES.length];
        System.arraycopy(TYPES, 0, types, 0, TYPES.length);
        return types;
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        for (int i = 0; i < TYPES.length; i += 1) {
            if (TYPES[i].equals(type)) {
                return new StandInPlayer(stream, type);
            }
        }
        throw new MediaException("Unsupported content type: " + type);
    }

    private static final class StandInPlayer implements Player {
        private final InputStream stream;
        private final String type;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private byte[] data;

        StandInPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public void realize() throws MediaException {
            check();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        /** Reads the whole stream. */
        public void prefetch() throws MediaException {
            realize();
            if (state != REALIZED) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                data = bytes.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }

        /**
         * END_OF_MEDIA is never reported, so a started player stays STARTED until stopped or
         * closed; a JSR 135 player reports the end and stops.
         */
        public void start() throws MediaException {
            prefetch();
            if (state != STARTED) {
                state = STARTED;
                report(PlayerListener.STARTED);
            }
        }

        public void stop() throws MediaException {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
                report(PlayerListener.STOPPED);
            }
        }

        public void deallocate() {
            if (state == PREFETCHED || state == STARTED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state != CLOSED) {
                state = CLOSED;
                report(PlayerListener.CLOSED);
            }
        }

        /**
         * The requested time is ignored and 0 is returned, where a JSR 135 Player moves playback
         * and returns the time reached.
         */
        public long setMediaTime(long now) throws MediaException {
            check();
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        /**
         * The count is ignored, while in JSR 135 it sets how many times playback repeats.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener playerListener) {
            listeners.addElement(playerListener);
        }

        public void removePlayerListener(PlayerListener playerListener) {
            listeners.removeElement(playerListener);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
        }

        private void report(String event) {
            for (int i = 0; i < listeners.size(); i += 1) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event,
                        Long.valueOf(0L));
            }
        }
    }
}
