/*
 * Music and sound effects on MMAPI. Sound id 0 is the menu music, 1 and 2 the stage music, 3 the
 * boss music and 4..14 the effects; each id plays the resource in its table entry, loaded when it
 * is first played. A sound that cannot be loaded or played is skipped, so it never stops the game.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    public BaseCanvas owner;
    public String[] names;
    public Player[] players;

    public SoundPlayer(BaseCanvas owner, int count) {
        this.owner = owner;
        names = new String[count];
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            names[i] = "/sound" + i + ".mid";
        }
    }

    /**
     * Loads resource name as sound id; the last two values (kind and priority) change nothing
     * here.
     */
    public void load(int id, String name, int kind, int priority) {
        if (id < 0 || id >= names.length) {
            return;
        }
        close(id);
        names[id] = name;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.prefetch();
            // Music (ids 0..3) loops; effects play once.
            p.setLoopCount(id <= 3 ? -1 : 1);
            players[id] = p;
        } catch (Throwable e) {
            players[id] = null;
        }
    }

    public void play(int channel, int id) {
        if (id < 0 || id >= names.length) {
            return;
        }
        if (players[id] == null) {
            load(id, names[id], 1, 0);
        }
        if (id <= 3) {
            for (int i = 0; i <= 3; i++) {
                if (i != id) {
                    stop(i);
                }
            }
        }
        try {
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].start();
        } catch (Throwable e) {}
    }

    /**
     * Plays sound id; -1 plays none and stops every sound (the storage-error screen asks for it).
     */
    public void play(int id) {
        if (id == -1) {
            stop(-1);
            return;
        }
        play(0, id);
    }

    /**
     * Stops sound id, or every sound for -1.
     */
    public void stop(int id) {
        for (int i = 0; i < players.length; i++) {
            if ((id == -1 || id == i) && players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {}
            }
        }
    }

    /**
     * Stops sound id (or all for -1) and winds it back to its start.
     */
    public void reset(int id) {
        stop(id);
        for (int i = 0; i < players.length; i++) {
            if ((id == -1 || id == i) && players[i] != null) {
                try {
                    players[i].setMediaTime(0);
                } catch (Throwable e) {}
            }
        }
    }

    public void unloadAll() {
        for (int i = 0; i < players.length; i++) {
            close(i);
        }
    }

    private void close(int id) {
        if (players[id] != null) {
            try {
                players[id].close();
            } catch (Throwable e) {}
            players[id] = null;
        }
    }
}
