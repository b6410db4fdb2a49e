package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;

/**
 * Stored files: each path is a record store whose first record holds the file's bytes.
 */
public final class ContentFilter {
    public static boolean exists(String path) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; (names != null) && (i < names.length); i += 1) {
            if (names[i].equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a stored file as UTF-8 text into holder; false when it is not stored.
     */
    public static boolean readText(String path, StringHolder holder) {
        byte[] data = read(path);
        if (data == null) {
            return false;
        }
        try {
            holder.value = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            holder.value = new String(data);
        }
        return true;
    }

    public static void removeCached(String path) {
        try {
            RecordStore.deleteRecordStore(path);
        } catch (Exception e) {
        }
    }

    public static boolean write(String path, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(path, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Returns the stored file's bytes, or null when it is not stored.
     */
    public static byte[] read(String path) {
        if (!exists(path)) {
            return null;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(path, false);
            byte[] data = store.getRecord(1);
            return (data == null) ? new byte[0] : data;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * The stored file as a data stream, or null when it is not stored.
     */
    public static DataInputStream readData(String path) {
        byte[] data = read(path);
        return (data == null) ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
