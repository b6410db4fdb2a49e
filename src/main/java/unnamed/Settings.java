/*
 * Keeps the connection type, the WAP gateway fields and the first-start day in the store record
 * "settings". The record is a fixed sequence of an int, three UTF strings and another int, so load
 * must read in exactly the order save writes. When readData gives null, load keeps the defaults. A
 * read that fails part way keeps the fields already read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The connection settings and the trial's start day, kept in the store.
 */
public final class Settings {
    private static final String PATH = "settings";

    /** 0 MDS, 1 WAP gateway, 2 direct TCP/IP. */
    public int connectionType = 0;
    public String gatewayIp = "";
    public String gatewayPort = "";
    public String gatewayApn = "";
    /** The day (since 1970) of the first start, -1 before it. */
    public int startDay = -1;

    public final void load() {
        DataInputStream input = ContentFilter.readData(PATH);
        if (input == null) {
            return;
        }
        try {
            connectionType = input.readInt();
            gatewayIp = input.readUTF();
            gatewayPort = input.readUTF();
            gatewayApn = input.readUTF();
            startDay = input.readInt();
        } catch (Exception e) {
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(connectionType);
            output.writeUTF(gatewayIp);
            output.writeUTF(gatewayPort);
            output.writeUTF(gatewayApn);
            // startDay is written last, so a record cut off before it still loads the connection
            // fields.
            output.writeInt(startDay);
            ContentFilter.write(PATH, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
